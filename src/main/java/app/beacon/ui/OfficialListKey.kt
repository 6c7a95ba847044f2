/*
 * Turns an item-level key function into an index-level one by applying it to items[i].
 */
package app.beacon.ui

internal class OfficialListKey(private val key: ((Any?) -> Any), private val items: List<Any?>) : Function1<Int, Any> {
  operator override fun invoke(i: Int): Any = key(items[i])
}
