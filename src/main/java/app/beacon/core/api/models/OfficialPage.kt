package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/** Official-page content: events and announcements, plus optional posts. */
@Serializable
data class OfficialPage(
    val events: List<OfficialEvent>,
    val announcements: List<Announcement>,
    val posts: List<OfficialPost>? = null,
)
