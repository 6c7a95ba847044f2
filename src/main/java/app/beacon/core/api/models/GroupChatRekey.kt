package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to rotate a group chat's key. Bundles a new [name] with a fresh [keys] list for
 * [keyVersion]. As in [GroupChatMemberAdd], [keys] is sent as "keys".
 */
@Serializable
data class GroupChatRekey(
    val keyVersion: Int,
    val name: String,
    @SerialName("keys") val keys: List<SealedKey>,
)
