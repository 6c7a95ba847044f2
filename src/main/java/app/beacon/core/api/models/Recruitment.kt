/*
 * Models a recruitment record that is sent and received in serialized form. kotlinx.serialization
 * maps each nested enum constant to the lowercase string in its @SerialName. Nullable fields
 * default to null, so payloads that leave them out still decode. Each enum also holds the same
 * string in its value property for use outside the serializer.
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field without a default must be present when decoding, or decoding fails.
 */
@Serializable
data class Recruitment(
    val id: String,
    val kind: Kind,
    val timeMode: TimeMode,
    val grid: LatLng,
    val capacity: Int,
    val approvedSeats: Int,
    val deadlineAt: Long,
    val visibility: Visibility,
    val allowFof: Boolean,
    val status: Status,
    val payload: String,
    val host: UserSummary,
    val createdAt: Long,
    val startsAt: Long? = null,
    val endsAt: Long? = null,
    val my: My? = null,
    val contentKey: String? = null,
    val conversationKey: ConversationKey? = null,
    val endedAt: Long? = null,
    val rekey: Boolean? = null,
    val keyless: List<String>? = null,
    val participants: List<Participant>? = null,
) {
    /**
     * For example, the wire string "offer_ride" decodes to OFFER_RIDE. With default settings, a
     * string not listed here fails to decode.
     */
    @Serializable
    enum class Kind(
        val value: String,
    ) {
        /**
         * The value argument is kept separately from the serial name, so changing one does not
         * update the other.
         */
        @SerialName(value = "gathering")
        GATHERING("gathering"),

        @SerialName(value = "offer_ride")
        OFFER_RIDE("offer_ride"),
    }

    /**
     * When the payload omits my, the field is null, which is distinct from all five of these
     * constants.
     */
    @Serializable
    enum class My(
        val value: String,
    ) {
        @SerialName(value = "host")
        HOST("host"),

        @SerialName(value = "applied")
        APPLIED("applied"),

        @SerialName(value = "approved")
        APPROVED("approved"),

        @SerialName(value = "rejected")
        REJECTED("rejected"),

        @SerialName(value = "left")
        LEFT("left"),
    }

    @Serializable
    enum class Status(
        val value: String,
    ) {
        @SerialName(value = "open")
        OPEN("open"),

        @SerialName(value = "matched")
        MATCHED("matched"),

        @SerialName(value = "active")
        ACTIVE("active"),

        @SerialName(value = "done")
        DONE("done"),

        @SerialName(value = "cancelled")
        CANCELLED("cancelled"),

        @SerialName(value = "expired")
        EXPIRED("expired"),
    }

    /**
     * Nothing in this class ties the time mode to whether startsAt or endsAt is set; both stay
     * optional for every mode.
     */
    @Serializable
    enum class TimeMode(
        val value: String,
    ) {
        @SerialName(value = "now")
        NOW("now"),

        @SerialName(value = "at")
        AT("at"),

        @SerialName(value = "range")
        RANGE("range"),
    }

    @Serializable
    enum class Visibility(
        val value: String,
    ) {
        @SerialName(value = "all")
        ALL("all"),

        @SerialName(value = "groups")
        GROUPS("groups"),

        @SerialName(value = "users")
        USERS("users"),
    }
}
