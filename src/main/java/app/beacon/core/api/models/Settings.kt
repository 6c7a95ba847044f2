/*
 * A kotlinx-serializable settings record holding a range, a base mode, notification switches and
 * optional quiet-hour bounds, which decode as null when the JSON omits them.
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val rangeKm: Double,
    val baseMode: BaseMode,
    val hasHome: Boolean,
    val notifyGathering: Boolean,
    val notifyOfferRide: Boolean,
    val notifyChat: Boolean,
    val notifyActivity: Boolean,
    val notifyWhere: Boolean,
    val notifyOfficial: Boolean,
    val suggestable: Boolean,
    val quietStart: Int? = null,
    val quietEnd: Int? = null
) {
    /**
     * Constants serialize by their SerialName, so JSON carries "home" or "last"; value holds the
     * same string.
     */
    @Serializable
    enum class BaseMode(val value: String) {
        @SerialName("home") HOME("home"),
        @SerialName("last") LAST("last")
    }
}
