/*
 * Holds one message as a kotlinx.serialization record whose property names serve as field keys.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Message(
    val id: String,
    val mid: String,
    val from: String,
    val c: String,
    val at: Long
)
