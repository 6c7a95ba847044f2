/*
 * Serializable payload pairing a user ID with a list of SealedKey entries.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class InviteRequest(
    val userId: String,
    val contentKeys: List<SealedKey>
)
