/*
 * Turns a list index into its item's content type using the supplied function.
 */
package app.beacon.ui

class NotificationsContentTypeLookup(
  private val contentType: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
