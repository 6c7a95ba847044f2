/*
 * Serializable invite carrying a code, link, Long expiresAt and usedBy, which defaults to null
 * when absent.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class SignupInvite(
    val code: String,
    val link: String,
    val expiresAt: Long,
    val usedBy: SignupInviteUsedBy? = null
)
