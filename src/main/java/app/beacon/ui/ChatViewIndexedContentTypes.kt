/*
 * Returns null for every valid index; an out-of-range index throws.
 */
package app.beacon.ui

class ChatViewIndexedContentTypes(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
