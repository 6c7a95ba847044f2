package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * [keys] is serialized under the field name "keys".
 */
@Serializable
data class DmCreate(
    val userId: String,
    @SerialName("keys")
    val keys: List<SealedKey>,
)
