/*
 * Serializable group chat summary; nameKey may be missing from the input and then decodes to null.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatSummary(
    val id: String,
    val name: String,
    val unread: Int,
    val lastAt: Long,
    val nameKey: ConversationKey? = null,
)
