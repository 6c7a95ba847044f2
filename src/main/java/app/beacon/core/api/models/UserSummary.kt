/*
 * Serializable user record; avatar and availability default to null, so decoding accepts input
 * without them.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class UserSummary(
  val id: String,
  val handle: String,
  val displayName: String,
  val avatar: String? = null,
  val availability: Availability? = null,
)
