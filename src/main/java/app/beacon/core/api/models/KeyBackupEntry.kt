/*
 * Serializable record pairing an integer slot with a wrapped key string.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
  data class KeyBackupEntry(
    val slot: Int,
    val wrappedKey: String,
  )
