/*
 * Serializable participant record with a two-state status; avatar and invitedBy fall back to null
 * when absent.
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Participant(
    val id: String,
    val handle: String,
    val displayName: String,
    val status: Status,
    val seats: Int,
    val avatar: String? = null,
    val invitedBy: String? = null,
) {
    /**
     * SerialName maps each constant to its lowercase wire string, and value holds the same string.
     */
    @Serializable
    enum class Status(val value: String) {
        @SerialName("applied") APPLIED("applied"),
        @SerialName("approved") APPROVED("approved"),
    }
}
