/*
 * Serializable record whose two fields default to null, so either may be absent when decoded.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Waitlist(
	val position: Int? = null,
	val inviter: String? = null,
)
