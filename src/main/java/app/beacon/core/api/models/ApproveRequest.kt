/*
 * Serializable approval body whose conversationKeys list defaults to null when absent.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ApproveRequest(
    val conversationKeys: List<SealedKey>? = null
)
