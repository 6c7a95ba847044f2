package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for creating a group chat; [keys] is sent under the JSON field "keys".
 */
@Serializable
data class GroupChatCreate(
    val name: String,
    val userIds: List<String>,
    @SerialName("keys")
    val keys: List<SealedKey>,
)
