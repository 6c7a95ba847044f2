package app.beacon.core

import app.beacon.core.api.models.FoundUserList
import app.beacon.core.api.models.FriendList
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.FriendRequestResult
import app.beacon.core.api.models.FriendRequests
import app.beacon.core.api.models.OfficialList
import app.beacon.core.api.models.Ok
import app.beacon.core.api.models.Profile
import app.beacon.core.api.models.UserKeys
import java.net.URLEncoder
import kotlinx.serialization.json.Json

/**
 * Each call sends one request through raw and decodes the reply with the injected Json; a reply
 * that doesn't fit the model throws.
 */
class Api(
    private val json: Json,
) {
    /**
     * In grid, 0.0123 / 0.005 = 2.46 rounds to 2, giving 0.01; the product is a double, so it may
     * not be an exact decimal.
     */
    companion object {
        // Maps a room id to its endpoint: "dm:" and "gc:" prefixes pick DMs and group chats, anything else is a recruitment.
        fun roomPath(id: String): String {
            if (id.startsWith("dm:")) {
                return "/dms/" + id.removePrefix("dm:")
            }
            if (id.startsWith("gc:")) {
                return "/group-chats/" + id.removePrefix("gc:")
            }
            // Unprefixed ids pass through unchanged: "r7" gives "/recruitments/r7", while "dm:42"
            // gives "/dms/42".
            return "/recruitments/$id"
        }

        // Snaps a value to the nearest multiple of 0.005.
        fun grid(v: Double): Double = Math.round(v / 0.005) * 0.005
    }

    /**
     * The handle goes into a query string, so it is percent-encoded; ids in the other paths are
     * inserted as they are.
     */
    suspend fun findUser(handle: String): FoundUserList =
        json.decodeFromString(FoundUserList.serializer(), raw("GET", "/users?handle=" + URLEncoder.encode(handle, "UTF-8")))

    suspend fun officials(): OfficialList =
        json.decodeFromString(OfficialList.serializer(), raw("GET", "/officials"))

    suspend fun user(id: String): Profile =
        json.decodeFromString(Profile.serializer(), raw("GET", "/users/$id"))

    suspend fun userKeys(id: String): UserKeys =
        json.decodeFromString(UserKeys.serializer(), raw("GET", "/users/$id/keys"))

    suspend fun friends(): FriendList =
        json.decodeFromString(FriendList.serializer(), raw("GET", "/friends"))

    suspend fun deleteFriend(id: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("DELETE", "/friends/$id"))

    /**
     * This is the only call with a body, the request encoded with the same Json.
     */
    suspend fun requestFriend(r: FriendRequest): FriendRequestResult =
        json.decodeFromString(
            FriendRequestResult.serializer(),
            raw("POST", "/friend-requests", json.encodeToString(FriendRequest.serializer(), r)),
        )

    suspend fun friendRequests(): FriendRequests =
        json.decodeFromString(FriendRequests.serializer(), raw("GET", "/friend-requests"))

    suspend fun acceptFriend(id: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("POST", "/friend-requests/$id/accept"))

    suspend fun declineFriend(id: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("POST", "/friend-requests/$id/decline"))

}
