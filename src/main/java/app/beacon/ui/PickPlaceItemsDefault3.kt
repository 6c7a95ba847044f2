/*
 * Turns a per-hit content-type function into an index-based one. The index must be within the
 * bounds of items.
 */
package app.beacon.ui

import app.beacon.Hit

class PickPlaceItemsDefault3(
  private val contentType: Function1<Hit, String>,
  private val items: List<Hit>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = contentType(items[index])
}
