/*
 * Pairs an integer version with a sealed key string for serialization.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding requires both.
 */
@Serializable
data class ConversationKey(
    val version: Int,
    val sealedKey: String,
)
