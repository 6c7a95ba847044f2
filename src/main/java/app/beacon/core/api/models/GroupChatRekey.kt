package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to rotate a group chat's key. Bundles a new [name] with a fresh [propertyKeys] list for
 * [keyVersion]. Same wire-key rename as [GroupChatMemberAdd]: [propertyKeys] is sent as "keys".
 */
@Serializable
data class GroupChatRekey(
    val keyVersion: Int,
    val name: String,
    @SerialName("keys") val propertyKeys: List<SealedKey>,
)
