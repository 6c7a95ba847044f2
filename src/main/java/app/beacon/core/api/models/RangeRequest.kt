/*
 * Serializable request body pairing a range value with a base mode and an optional home location
 * that defaults to null.
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RangeRequest(
    val rangeKm: Double,
    val baseMode: BaseMode,
    val home: LatLng? = null,
) {
    /**
     * SerialName fixes each constant's wire string, independent of its value property.
     */
    @Serializable
    enum class BaseMode(val value: String) {
        @SerialName("home")
        HOME("home"),

        @SerialName("last")
        LAST("last"),
    }
}
