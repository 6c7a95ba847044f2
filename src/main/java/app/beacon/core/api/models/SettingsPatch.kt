package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/** All-nullable partial settings update. Null fields are left out when encoded unless defaults are encoded. */
@Serializable
data class SettingsPatch(
    val quietStart: Int? = null,
    val quietEnd: Int? = null,
    val notifyGathering: Boolean? = null,
    val notifyOfferRide: Boolean? = null,
    val notifyChat: Boolean? = null,
    val notifyActivity: Boolean? = null,
    val notifyWhere: Boolean? = null,
    val notifyOfficial: Boolean? = null,
    val suggestable: Boolean? = null,
)
