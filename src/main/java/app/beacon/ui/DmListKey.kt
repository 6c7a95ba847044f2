/*
 * Maps a list index to the key computed for that list item.
 */
package app.beacon.ui

class DmListKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
