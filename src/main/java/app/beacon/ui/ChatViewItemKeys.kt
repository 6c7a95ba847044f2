/*
 * Keys an index by its item alone, so equal items yield equal keys.
 */
package app.beacon.ui

class ChatViewItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
