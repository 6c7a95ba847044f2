/*
 * Gives the key for the item found at an index.
 */
package app.beacon.ui

internal class IncomingRequestKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
