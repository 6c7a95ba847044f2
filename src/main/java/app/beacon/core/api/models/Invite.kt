/*
 * Serializable invite holding a token, a url and a Long expiry value.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Invite(val token: String, val url: String, val expiresAt: Long)
