package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where this account's application to become an official account stands. */
@Serializable
data class OfficialStatus(
    val status: Status,
) {
    @Serializable
    enum class Status(val value: String) {
        @SerialName("none") NONE("none"),
        @SerialName("pending") PENDING("pending"),
        @SerialName("approved") APPROVED("approved"),
        @SerialName("rejected") REJECTED("rejected"),
    }
}
