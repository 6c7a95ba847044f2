package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * propertyKeys is serialized under the field name "keys", not its property name.
 */
@Serializable
data class DmCreate(
    val userId: String,
    @SerialName("keys")
    val propertyKeys: List<SealedKey>,
)
