/*
 * Serializable model with the same fields as Availability, but both are nullable and default to
 * null, so either may be left out when decoding.
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AvailabilityValue(
    val status: Status? = null,
    val until: Long? = null,
) {
    @Serializable
    enum class Status(val value: String) {
        @SerialName("free") FREE("free"),
        @SerialName("busy") BUSY("busy"),
        @SerialName("sleep") SLEEP("sleep"),
    }
}
