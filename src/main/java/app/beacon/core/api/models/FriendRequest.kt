/*
 * Serializable body with optional userId and handle, each defaulting to null when absent.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequest(val userId: String? = null, val handle: String? = null)
