/*
 * Serializable pairing of a device id with a sealed key, both required.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class SealedKey (

  val deviceId: String,
  val sealedKey: String
)
