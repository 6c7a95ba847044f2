package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to add a member to a group chat. [keyVersion] is the group's key version the seals were
 * made for. [keys] carries the sealed key list and goes over the wire as "keys".
 */
@Serializable
data class GroupChatMemberAdd(
    val userId: String,
    val keyVersion: Int,
    @SerialName("keys") val keys: List<SealedKey>,
)
