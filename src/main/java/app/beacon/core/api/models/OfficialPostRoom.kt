package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/** An official account's post room, as a follower or its author sees it. */
@Serializable
data class OfficialPostRoom(
    val official: UserSummary,
    val unread: Int = 0,
)
