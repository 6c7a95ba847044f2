/*
 * Serializable suggestion; decoding requires every field except avatar, which defaults to null.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Suggestion(
    val id: String,
    val handle: String,
    val displayName: String,
    val mutualCount: Int,
    val avatar: String? = null
)
