/*
 * Turns a per-hit key function into an index-based one by looking up items[index].
 */
package app.beacon.ui

import app.beacon.Hit

class PickPlaceItemsDefault2(
  private val key: Function1<Hit, String>,
  private val items: List<Hit>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items[index])
}
