/*
 * Serializable record of three fields, none with a default, so decoding fails if any is absent.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Venue(
	val code: String,
	val received: Int,
	val endsAt: Long,
)
