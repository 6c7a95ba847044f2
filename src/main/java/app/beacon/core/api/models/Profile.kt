package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A user's profile: a summary plus the viewer's relation to that user and the
 * accounts that connect them.
 */
@Serializable
data class Profile(
    val id: String,
    val handle: String,
    val displayName: String,
    val relation: Relation,
    val muted: Boolean,
    val mutualCount: Int,
    val mutual: List<UserSummary>,
    val avatar: String? = null,
    /** Banner image, when one is set. */
    val banner: String? = null,
    val availability: Availability? = null,
    /** The user's bio; optional. */
    val bio: String? = null,
    val badges: List<Badge>? = null,
    val official: Boolean? = null,
    val following: Boolean? = null,
    val followerCount: Int? = null,
) {
    @Serializable
    enum class Relation(val value: String) {
        @SerialName("self") SELF("self"),
        @SerialName("friend") FRIEND("friend"),
        @SerialName("incoming") INCOMING("incoming"),
        @SerialName("outgoing") OUTGOING("outgoing"),
        @SerialName("none") NONE("none"),
    }
}
