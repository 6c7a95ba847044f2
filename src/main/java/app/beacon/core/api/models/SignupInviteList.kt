/*
 * Serializable payload pairing a remaining count with SignupInvite entries.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class SignupInviteList(
    val remaining: Int,
    val invites: List<SignupInvite>,
)
