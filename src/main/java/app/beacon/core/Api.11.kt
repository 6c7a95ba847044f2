package app.beacon.core

import app.beacon.core.api.models.IdResult
import app.beacon.core.api.models.OfficialEventCreate
import app.beacon.core.api.models.OfficialEventDetail
import app.beacon.core.api.models.OfficialEventList
import app.beacon.core.api.models.OfficialPage
import app.beacon.core.api.models.OfficialPostCreate
import app.beacon.core.api.models.OfficialPostList
import app.beacon.core.api.models.OfficialPostRooms
import app.beacon.core.api.models.Ok
import kotlinx.serialization.json.Json

class Api {
    /**
     * The default Json configuration is used, so a response carrying a key its model does not
     * declare fails to decode instead of being ignored.
     */
    private val json: Json = Json

    suspend fun officialEvents(): OfficialEventList =
        json.decodeFromString(OfficialEventList.serializer(), raw("GET", "/official-events"))
    suspend fun officialPage(id: String): OfficialPage =
        json.decodeFromString(OfficialPage.serializer(), raw("GET", "/officials/$id/events"))

    suspend fun officialPostRooms(): OfficialPostRooms =
        json.decodeFromString(OfficialPostRooms.serializer(), raw("GET", "/official-posts"))
    suspend fun officialPosts(id: String): OfficialPostList =
        json.decodeFromString(OfficialPostList.serializer(), raw("GET", "/officials/$id/posts"))

    /**
     * The body and image go out together as one JSON object, and the reply carries the new post's
     * id.
     */
    suspend fun createOfficialPost(body: String, image: String): IdResult = json.decodeFromString(
        IdResult.serializer(),
        raw(
            "POST", "/official-posts",
            json.encodeToString(OfficialPostCreate.serializer(), OfficialPostCreate(body, image)),
        ),
    )

    suspend fun deleteOfficialPost(id: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("DELETE", "/official-posts/$id"))

    /**
     * An image is returned as raw bytes without JSON decoding.
     */
    suspend fun officialPostImage(id: String): ByteArray =
        bytes("GET", "/official-posts/$id/image")

    /**
     * This is a PUT on the follow, not on any post, and marks that official's posts as read.
     */
    suspend fun readOfficialPosts(id: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/follows/$id/read"))

    suspend fun officialEvent(id: String): OfficialEventDetail =
        json.decodeFromString(OfficialEventDetail.serializer(), raw("GET", "/official-events/$id"))
    suspend fun createOfficialEvent(e: OfficialEventCreate): IdResult = json.decodeFromString(
        IdResult.serializer(),
        raw("POST", "/official-events", json.encodeToString(OfficialEventCreate.serializer(), e)),
    )
    suspend fun cancelOfficialEvent(id: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("DELETE", "/official-events/$id"))

    companion object {
        /** A room id names which kind of room it is: "dm:…" / "gc:…" for chats, a bare id for a recruitment. */
        fun roomPath(id: String): String = when {
            // Only the leading prefix is removed, so "dm:42" becomes "/dms/42" and any later
            // colons stay in the path.
            id.startsWith("dm:") -> "/dms/" + id.removePrefix("dm:")
            id.startsWith("gc:") -> "/group-chats/" + id.removePrefix("gc:")
            else -> "/recruitments/" + id
        }

        /** Snaps a coordinate to the nearest multiple of 0.005. */
        fun grid(v: Double): Double = Math.round(v / 0.005) * 0.005
    }
}
