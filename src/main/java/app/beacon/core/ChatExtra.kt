/*
 * Optional serializable poll or vote payload for a chat message; each defaults to null.
 */
package app.beacon.core

import kotlinx.serialization.Serializable

@Serializable
data class ChatExtra(
    val poll: Poll? = null,
    val vote: Vote? = null,
)
