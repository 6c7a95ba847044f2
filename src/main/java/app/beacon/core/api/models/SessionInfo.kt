/*
 * Serializable session record; deviceName may be omitted when decoding, defaulting to null.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo (

  val id: String,
  val createdAt: Long,
  val current: Boolean,
  val deviceName: String? = null
)
