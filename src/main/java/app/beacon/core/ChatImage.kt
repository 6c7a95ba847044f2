package app.beacon.core

import kotlinx.serialization.Serializable

/**
 * An image attachment descriptor carried in a chat message.
 */
@Serializable
data class ChatImage(
    val id: String,
    val k: String,
    val s: String,
    val w: Int,
    val h: Int,
)
