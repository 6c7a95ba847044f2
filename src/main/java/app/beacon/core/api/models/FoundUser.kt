package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A found user. [avatar] and [availability] are optional and default to `null`
 * when absent.
 */
@Serializable
public data class FoundUser(
    val id: String,
    val handle: String,
    val displayName: String,
    val official: Boolean,
    val following: Boolean,
    val relation: Relation,
    val avatar: String? = null,
    val availability: Availability? = null,
) {
    /** Relationship of this user to the caller, serialized by its lowercase [value]. */
    @Serializable
    public enum class Relation(public val value: String) {
        @SerialName("none") NONE("none"),
        @SerialName("friend") FRIEND("friend"),
        @SerialName("outgoing") OUTGOING("outgoing"),
        /**
         * Relation has no default in FoundUser, so an unlisted relation string fails decoding.
         */
        @SerialName("incoming") INCOMING("incoming"),
    }
}
