package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property is renamed in Kotlin only; its JSON field stays "keys".
 */
@Serializable
data class DmKeysPut(
    val keyVersion: Int,
    @SerialName("keys") val propertyKeys: List<SealedKey>,
)
