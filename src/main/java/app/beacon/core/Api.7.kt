package app.beacon.core

import app.beacon.core.api.models.GroupCreate
import app.beacon.core.api.models.GroupList
import app.beacon.core.api.models.GroupName
import app.beacon.core.api.models.IdResult
import app.beacon.core.api.models.LatLng
import app.beacon.core.api.models.MemberIds
import app.beacon.core.api.models.Ok
import app.beacon.core.api.models.RecruitmentList
import kotlinx.serialization.json.Json

/**
 * Every request body is encoded with this Json instance, and every response from raw is decoded
 * with it.
 */
class Api(
    private val json: Json,
) {
    // ------------------- blocks & mutes -------------------

    suspend fun unblock(id: String): Ok = json.decodeFromString(Ok.serializer(), raw("DELETE", "/blocks/$id"))

    /** Mutes (on) or unmutes a user or a group. */
    suspend fun mute(id: String, group: Boolean, on: Boolean): Ok =
        json.decodeFromString(Ok.serializer(), raw(if (on) "PUT" else "DELETE", "/mutes/$id?type=" + (if (group) "group" else "user")))

    // ------------------------- groups -------------------------

    suspend fun groups(): GroupList = json.decodeFromString(GroupList.serializer(), raw("GET", "/groups"))

    suspend fun createGroup(g: GroupCreate): IdResult =
        json.decodeFromString(IdResult.serializer(), raw("POST", "/groups", json.encodeToString(GroupCreate.serializer(), g)))

    suspend fun renameGroup(id: String, name: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("PATCH", "/groups/$id", json.encodeToString(GroupName.serializer(), GroupName(name))))

    suspend fun deleteGroup(id: String): Ok = json.decodeFromString(Ok.serializer(), raw("DELETE", "/groups/$id"))

    /**
     * The ids are sent as a single MemberIds body in one PUT, not one request per member.
     */
    suspend fun putGroupMembers(id: String, ids: List<String>): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/groups/$id/members", json.encodeToString(MemberIds.serializer(), MemberIds(ids))))

    // ---------------------- location ----------------------

    /** Report a location, snapped to the grid. */
    suspend fun putLocation(lat: Double, lng: Double): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/me/location", json.encodeToString(LatLng.serializer(), LatLng(grid(lat), grid(lng)))))

    // -------------------- recruitments --------------------

    suspend fun recruitments(): RecruitmentList =
        json.decodeFromString(RecruitmentList.serializer(), raw("GET", "/recruitments"))

    /**
     * With GRID = 0.005, grid(35.6812) gives 35.6812 / 0.005 = 7136.24, which rounds to 7136 and
     * becomes about 35.68. Math.round rounds halves upward, so grid(-0.0025) returns 0.0.
     */
    companion object {
        /** Wire room id (dm:<userId> / gc:<groupId> / <recruitmentId>) -> REST path. */
        fun roomPath(id: String): String = when {
            // Only one leading prefix is stripped. Any id without "dm:" or "gc:", including an
            // empty one, falls through to /recruitments/<id>.
            id.startsWith("dm:") -> "/dms/" + id.removePrefix("dm:")
            id.startsWith("gc:") -> "/group-chats/" + id.removePrefix("gc:")
            else -> "/recruitments/$id"
        }

        /** Step of the coordinate grid, in degrees. */
        private const val GRID = 2 * 0.0025

        /** Rounds a coordinate to the nearest grid point (`Math.round(x / grid) * grid`). */
        fun grid(v: Double): Double = Math.round(v / GRID) * GRID
    }
}
