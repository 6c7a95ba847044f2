/*
 * Maps a list index to contentType of that item; an out-of-range index throws.
 */
package app.beacon.ui

class ChatViewContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
