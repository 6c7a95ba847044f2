/*
 * Serializable record pairing an id with a user summary, open flag and timestamp.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * Both key fields default to null, so input lacking them still deserializes.
 */
@Serializable
data class Dm(
    val id: String,
    val user: UserSummary,
    val open: Boolean,
    val lastAt: Long,
    val conversationKey: ConversationKey? = null,
    val keyless: List<String>? = null,
)
