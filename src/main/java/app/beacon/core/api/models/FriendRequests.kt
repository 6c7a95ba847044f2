/*
 * Pairs incoming and outgoing friend requests, each listed as user summaries.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequests(
    val incoming: List<UserSummary>,
    val outgoing: List<UserSummary>,
)
