/*
 * Serializable record holding an id, a name and a Long at.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class SignupInviteUsedBy(
    val id: String,
    val name: String,
    val at: Long,
)
