/*
 * Serializable record pairing an id and UserSummary with an unread count and lastAt.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class DmSummary(
    val id: String,
    val user: UserSummary,
    val unread: Int,
    val lastAt: Long,
)
