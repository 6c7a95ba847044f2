/*
 * Turns an item-level contentType function into an index-level one by applying it to items[i].
 */
package app.beacon.ui

internal class OfficialListContentType(private val contentType: ((Any?) -> Any?), private val items: List<Any?>) : Function1<Int, Any?> {
  operator override fun invoke(i: Int): Any? = contentType(items[i])
}
