/*
 * Serializable result of an invite check: a valid flag plus an inviter string, null when absent.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class SignupInviteCheck(
    val valid: Boolean,
    val inviter: String? = null
)
