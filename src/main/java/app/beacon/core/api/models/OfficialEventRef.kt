package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/** Compact reference to an official event: its id and title. */
@Serializable
data class OfficialEventRef(
    val id: String,
    val title: String,
)
