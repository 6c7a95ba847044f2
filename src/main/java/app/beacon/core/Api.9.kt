package app.beacon.core

import app.beacon.core.api.models.DmKeysPut
import app.beacon.core.api.models.FriendKeys
import app.beacon.core.api.models.GroupChat
import app.beacon.core.api.models.GroupChatCreate
import app.beacon.core.api.models.GroupChatList
import app.beacon.core.api.models.GroupChatMemberAdd
import app.beacon.core.api.models.GroupChatRekey
import app.beacon.core.api.models.IdResult
import app.beacon.core.api.models.Ok
import app.beacon.core.api.models.SealedKey
import kotlinx.serialization.json.Json

// Group chat and friend key requests: each builds a JSON body where one is needed, sends it
// through raw, and decodes the reply.
class Api(private val json: Json) {

    companion object {
        // Maps a room id to its API path: "dm:" and "gc:" prefixes pick DMs and group chats,
        // anything else is a recruitment.
        fun roomPath(id: String): String {
            // Prefixes are matched case-sensitively at the start and stripped once, so "dm:ab"
            // maps to "/dms/ab", while an empty id or "DM:ab" falls through to recruitments.
            if (id.startsWith("dm:")) {
                return "/dms/" + id.removePrefix("dm:")
            }
            if (id.startsWith("gc:")) {
                return "/group-chats/" + id.removePrefix("gc:")
            }
            return "/recruitments/$id"
        }

        // Snaps a value to the nearest multiple of 0.005.
        fun grid(v: Double): Double = Math.round(v / 0.005) * 0.005
    }

    suspend fun createGroupChat(name: String, userIds: List<String>, keys: List<SealedKey>): IdResult =
        json.decodeFromString(
            IdResult.serializer(),
            raw("POST", "/group-chats", json.encodeToString(GroupChatCreate.serializer(), GroupChatCreate(name, userIds, keys)))
        )

    suspend fun groupChats(): GroupChatList =
        json.decodeFromString(GroupChatList.serializer(), raw("GET", "/group-chats"))

    suspend fun groupChat(id: String): GroupChat =
        json.decodeFromString(GroupChat.serializer(), raw("GET", "/group-chats/$id"))

    /**
     * The key update sends the same version-plus-keys body shape that DMs use.
     */
    suspend fun putGroupChatKeys(id: String, version: Int, keys: List<SealedKey>): Ok =
        json.decodeFromString(
            Ok.serializer(),
            raw("PUT", "/group-chats/$id/keys", json.encodeToString(DmKeysPut.serializer(), DmKeysPut(version, keys)))
        )

    /**
     * The rekey sends the name alongside the new version and keys in a single POST.
     */
    suspend fun rekeyGroupChat(id: String, version: Int, name: String, keys: List<SealedKey>): Ok =
        json.decodeFromString(
            Ok.serializer(),
            raw("POST", "/group-chats/$id/rekey", json.encodeToString(GroupChatRekey.serializer(), GroupChatRekey(version, name, keys)))
        )

    suspend fun addGroupChatMember(id: String, userId: String, version: Int, keys: List<SealedKey>): Ok =
        json.decodeFromString(
            Ok.serializer(),
            raw("POST", "/group-chats/$id/members", json.encodeToString(GroupChatMemberAdd.serializer(), GroupChatMemberAdd(userId, version, keys)))
        )

    /**
     * Removal sends no body; the member is named only by the path.
     */
    suspend fun removeGroupChatMember(id: String, userId: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("DELETE", "/group-chats/$id/members/$userId"))

    suspend fun friendKeys(): FriendKeys =
        json.decodeFromString(FriendKeys.serializer(), raw("GET", "/friends/keys"))

}
