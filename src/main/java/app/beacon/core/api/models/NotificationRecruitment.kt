/*
 * Models a recruitment notification for kotlinx serialization; contentKey defaults to null, so
 * input lacking it still decodes.
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationRecruitment(
    val id: String,
    val kind: Kind,
    val payload: String,
    val contentKey: String? = null,
) {
    @Serializable
    enum class Kind(val value: String) {
        /**
         * Each value string equals its SerialName.
         */
        @SerialName("gathering")
        GATHERING("gathering"),

        @SerialName("offer_ride")
        OFFER_RIDE("offer_ride"),
    }
}
