package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/** A list of badges. */
@Serializable
data class BadgeList(
    val badges: List<Badge>,
)
