/*
 * Serializable model with a required status and until number; decoding fails when either field is
 * missing.
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Availability(
    val status: Status,
    val until: Long,
) {
    /**
     * SerialName, not value, sets each encoded string.
     */
    @Serializable
    enum class Status(val value: String) {
        @SerialName("free") FREE("free"),
        @SerialName("busy") BUSY("busy"),
        @SerialName("sleep") SLEEP("sleep"),
    }
}
