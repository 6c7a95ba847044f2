/*
 * Keys an index by key(index, item); Compose lazy lists need each key distinct.
 */
package app.beacon.ui

class ChatViewIndexedKeys(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
