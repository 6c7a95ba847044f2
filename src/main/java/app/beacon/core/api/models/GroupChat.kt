/*
 * Describes one group chat as a serializable record of its owner, members and key details.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * Input may omit nameKey, conversationKey and keyless, which then decode as null.
 */
@Serializable
data class GroupChat(
    val id: String,
    val name: String,
    val ownerId: String,
    val members: List<UserSummary>,
    val keyVersion: Int,
    val open: Boolean,
    val lastAt: Long,
    val nameKey: ConversationKey? = null,
    val conversationKey: ConversationKey? = null,
    val keyless: List<String>? = null,
)
