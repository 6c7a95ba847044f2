/*
 * Turns a list index into its item's key using the supplied key function.
 */
package app.beacon.ui

class NearSheetKeyLookup(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = key(items[i])
}
