package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A badge shown next to an author. Only [id], [kind], [name], [icon] and [color]
 * are required; the remaining fields default to null when absent.
 */
@Serializable
data class Badge(
    /** Badge id. */
    val id: String,
    val kind: Kind,
    /** Display label. */
    val name: String,
    /** Icon name. */
    val icon: String,
    /** Fill color. */
    val color: String,
    /** Event id, null when absent. */
    val eventId: String? = null,
    /** Image, null when absent. */
    val image: String? = null,
    /** Display order, null when absent. */
    val shownOrder: Int? = null,
) {
    /**
     * What the badge signifies. Serialized as a lowercase string
     * (`"official"`, …); an unrecognized value fails decoding.
     */
    @Serializable
    enum class Kind(val value: String) {
        @SerialName("official") OFFICIAL("official"),
        @SerialName("supporter") SUPPORTER("supporter"),
        @SerialName("event") EVENT("event"),
        @SerialName("special") SPECIAL("special"),
    }
}
