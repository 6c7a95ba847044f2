/*
 * Models a friend-request response whose status deserializes only from the JSON strings "friend"
 * or "outgoing".
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestResult(
    val status: Status,
) {
    /**
     * Each constant's value repeats its SerialName string.
     */
    @Serializable
    enum class Status(val value: String) {
        @SerialName("friend")
        FRIEND("friend"),

        @SerialName("outgoing")
        OUTGOING("outgoing")
        ,
    }
}
