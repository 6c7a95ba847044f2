package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The sealed keys for [keyVersion]; the JSON field is "keys".
 */
@Serializable
data class DmKeysPut(
    val keyVersion: Int,
    @SerialName("keys") val keys: List<SealedKey>,
)
