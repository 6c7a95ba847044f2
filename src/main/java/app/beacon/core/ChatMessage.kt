/*
 * Holds one stored chat message, keeping images and poll data as raw JSON strings that are decoded
 * on each read and merged into a ChatBody.
 */
package app.beacon.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

data class ChatMessage(
    val uid: String,
    val recId: String,
    val from: String,           // sender
    val mine: Boolean,
    val text: String?,
    val lat: Double?,
    val lng: Double?,
    val at: Long,
    val mid: String?,
    val state: Int,             // SENDING, SENT, DELIVERED
    val fk: String? = null,
    val img: String? = null,    // JSON list of ChatImage
    val data: String? = null,   // JSON ChatExtra (poll / poll-vote)
) {
    /**
     * Re-parsed on every access; malformed JSON gives null instead of throwing.
     */
    val images: List<ChatImage>?
        get() = img?.let {
            runCatching { Json.decodeFromString(ListSerializer(ChatImage.serializer()), it) }.getOrNull()
        }

    val extra: ChatExtra?
        get() = data?.let { runCatching { Json.decodeFromString(ChatExtra.serializer(), it) }.getOrNull() }

    /**
     * Reads extra twice, so the poll data is parsed twice.
     */
    fun body(): ChatBody =
        ChatBody(uid = uid, text = text, lat = lat, lng = lng, img = images, poll = extra?.poll, vote = extra?.vote)

    companion object {
        // State values rise as delivery advances.
        const val SENDING = 0
        const val SENT = 1
        const val DELIVERED = 2
    }
}
