package app.beacon.core

import app.beacon.core.api.models.ApproveRequest
import app.beacon.core.api.models.InviteRequest
import app.beacon.core.api.models.JoinRequest
import app.beacon.core.api.models.NotificationList
import app.beacon.core.api.models.Ok
import app.beacon.core.api.models.ReadRequest
import app.beacon.core.api.models.RecruitmentList
import app.beacon.core.api.models.SealedKey
import kotlinx.serialization.json.Json

// Recruitment calls (join, leave, approve, reject, participant removal, invitations),
// the schedule, notification and read-receipt calls, plus companion helpers for
// room paths and rounding.
class Api(private val json: Json) {
    suspend fun join(
        id: String,
        seats: Int,
    ) = json.decodeFromString<Ok>(raw("POST", "/recruitments/$id/join", json.encodeToString(JoinRequest(seats))))

    /**
     * Leaving targets the same /join path that join posts to, using DELETE.
     */
    suspend fun leave(id: String) = json.decodeFromString<Ok>(raw("DELETE", "/recruitments/$id/join"))

    suspend fun approve(
        id: String,
        uid: String,
        keys: List<SealedKey>,
    ) = json.decodeFromString<Ok>(
        raw("POST", "/recruitments/$id/participants/$uid/approve", json.encodeToString(ApproveRequest(keys))),
    )

    suspend fun reject(
        id: String,
        uid: String,
    ) = json.decodeFromString<Ok>(raw("POST", "/recruitments/$id/participants/$uid/reject"))

    suspend fun removeParticipant(
        id: String,
        uid: String,
    ) = json.decodeFromString<Ok>(raw("DELETE", "/recruitments/$id/participants/$uid"))

    suspend fun inviteTo(
        id: String,
        r: InviteRequest,
    ) = json.decodeFromString<Ok>(raw("POST", "/recruitments/$id/invite", json.encodeToString(r)))

    suspend fun schedule() = json.decodeFromString<RecruitmentList>(raw("GET", "/schedule"))

    suspend fun notifications() = json.decodeFromString<NotificationList>(raw("GET", "/notifications"))

    /**
     * The body is a ReadRequest built with its defaults.
     */
    suspend fun readNotifications() = json.decodeFromString<Ok>(raw("POST", "/notifications/read", json.encodeToString(ReadRequest())))

    /**
     * grid divides by the step, rounds to the nearest whole number and scales back, so 12.3456
     * becomes 2469 steps, about 12.345. The result can carry a small floating-point tail.
     */
    companion object {
        /** Round a coordinate to a 0.005° grid. */
        fun grid(v: Double) = Math.round(v / 0.005) * 0.005

        /** Room path for an id: `dm:<uid>`, `gc:<id>`, or a recruitment id. */
        fun roomPath(id: String): String = when {
            // A leading "dm:" or "gc:" is stripped once and the rest becomes the path segment. Any
            // other id, including an empty one, maps to a recruitment room.
            id.startsWith("dm:") -> "/dms/${id.removePrefix("dm:")}"
            id.startsWith("gc:") -> "/group-chats/${id.removePrefix("gc:")}"
            else -> "/recruitments/$id"
        }
    }
}
