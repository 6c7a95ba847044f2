package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for creating a recruitment. [payload] is an opaque string
 * carried as-is; the optional fields are left out of the encoded form
 * when they are null.
 */
@Serializable
data class RecruitmentCreate(
    val kind: Kind,
    val timeMode: TimeMode,
    val grid: LatLng,
    val capacity: Int,
    val visibility: Visibility,
    val payload: String,
    val contentKeys: List<SealedKey>,
    val startsAt: Long? = null,
    val endsAt: Long? = null,
    val deadlineAt: Long? = null,
    val groupIds: List<String>? = null,
    val userIds: List<String>? = null,
    val allowFof: Boolean? = null,
    val conversationKeys: List<SealedKey>? = null,
) {
    // Wire-value enums as nested `@Serializable` types. `@SerialName`
    // carries the exact wire string, encoded as the bare string
    // (`"gathering"`), not an object.

    @Serializable
    enum class Kind(val value: String) {
        @SerialName("gathering")
        GATHERING("gathering"),

        @SerialName("offer_ride")
        OFFER_RIDE("offer_ride"),
    }

    /**
     * With default Json settings, decoding a string not listed here throws.
     */
    @Serializable
    enum class TimeMode(val value: String) {
        @SerialName("now")
        NOW("now"),

        @SerialName("at")
        AT("at"),

        @SerialName("range")
        RANGE("range"),
    }

    @Serializable
    enum class Visibility(val value: String) {
        @SerialName("all")
        ALL("all"),

        @SerialName("groups")
        GROUPS("groups"),

        @SerialName("users")
        USERS("users"),
    }
}
