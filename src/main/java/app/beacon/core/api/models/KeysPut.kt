/*
 * Serializable payload that carries a key type, a key version number and a list of sealed keys.
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
  data class KeysPut(
    val keyType: KeyType,
    val keyVersion: Int,
    @SerialName(value = "keys") val keys: List<SealedKey>,
  ) {
    /**
     * Each constant serializes as its SerialName string, and value holds that same string for
     * direct use.
     */
    @Serializable
    enum class KeyType(val value: String) {
      @SerialName(value = "content")
      CONTENT("content"),
      @SerialName(value = "conversation")
      CONVERSATION("conversation"),
    }
  }
