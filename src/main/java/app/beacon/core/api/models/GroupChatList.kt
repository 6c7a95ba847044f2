/*
 * Holds a list of group chat summaries for kotlinx serialization.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * Without SerialName, the JSON field is named groupChats.
 */
@Serializable
data class GroupChatList(
    val groupChats: List<GroupChatSummary>,
)
