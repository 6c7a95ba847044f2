/*
 * Serializable chat payload whose evidenceText flattens text, location, images, poll or vote into
 * plaintext.
 */
package app.beacon.core

import kotlinx.serialization.Serializable

@Serializable
data class ChatBody(
    val uid: String,
    val text: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val fk: String? = null,
    val img: List<ChatImage>? = null,
    val poll: Poll? = null,
    val vote: Vote? = null,
) {
    // the plaintext sections of the body, one per line
    fun evidenceText(): String {
        // The first non-null of poll, vote or img decides the output, and later sections are
        // ignored.
        poll?.let { return (listOf("poll:${it.title}") + it.options).joinToString("\n") }
        vote?.let { return "vote:${it.poll}:${it.picks.joinToString(",")}" }
        img?.let { return (listOfNotNull(text) + it.map { i -> "img:${i.s}" }).joinToString("\n") }
        // Without text this gives the coordinates, so lat 1.5 and lng 2.0 yield "1.5,2.0".
        return text ?: "$lat,$lng"
    }
}
