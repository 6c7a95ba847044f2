/*
 * Defines the request body for filing a report, serialized with kotlinx.serialization, where kind
 * and reason go out as lowercase strings and the optional extras default to null.
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReportCreate(
    val kind: Kind,
    val targetId: String,
    val reason: Reason,
    val refId: String? = null,
    val note: String? = null,
    val messages: List<ReportedMessage>? = null,
    val recruitment: ReportedRecruitment? = null,
) {
    /**
     * SerialName sets the wire string, so each name must stay equal to value for both to agree;
     * renaming a constant leaves its JSON unchanged.
     */
    @Serializable
    enum class Kind(val value: String) {
        @SerialName("user") USER("user"),
        @SerialName("message") MESSAGE("message"),
        @SerialName("recruitment") RECRUITMENT("recruitment"),
    }

    /**
     * Same pairing as Kind, so REASON.value and its serialized string match.
     */
    @Serializable
    enum class Reason(val value: String) {
        @SerialName("spam") SPAM("spam"),
        @SerialName("harassment") HARASSMENT("harassment"),
        @SerialName("threat") THREAT("threat"),
        @SerialName("impersonation") IMPERSONATION("impersonation"),
        @SerialName("inappropriate") INAPPROPRIATE("inappropriate"),
        @SerialName("danger") DANGER("danger"),
        @SerialName("other") OTHER("other"),
    }
}
