package app.beacon.core

import app.beacon.core.api.models.AnnouncementCreate
import app.beacon.core.api.models.AvatarResult
import app.beacon.core.api.models.BadgesPut
import app.beacon.core.api.models.CheckinRequest
import app.beacon.core.api.models.IdResult
import app.beacon.core.api.models.Ok
import app.beacon.core.api.models.PushTokenRequest
import app.beacon.core.api.models.Vehicle
import app.beacon.core.api.models.Venue
import kotlinx.serialization.json.Json

/**
 * Each call builds a path, sends it through raw or bytes, and decodes the reply with the shared
 * json instance.
 */
class Api {
    /**
     * ignoreUnknownKeys lets replies carry fields the models lack without failing decoding;
     * encodeDefaults keeps default-valued fields in request bodies.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    companion object {
        // Coordinates are rounded to a grid of this many degrees before they are sent.
        private const val LOCATION_GRID = 0.005

        /** Maps a room id ("dm:", "gc:" or plain recruitment id) to its API path. */
        fun roomPath(id: String): String = when {
            // Only the leading "dm:" is stripped, so "dm:42" maps to "/dms/42". Ids without a
            // known prefix fall through to recruitments.
            id.startsWith("dm:") -> "/dms/" + id.removePrefix("dm:")
            id.startsWith("gc:") -> "/group-chats/" + id.removePrefix("gc:")
            else -> "/recruitments/$id"
        }

        /**
         * Snaps to the nearest multiple of the grid. For example, 35.6812 / 0.005 = 7136.24, which
         * rounds to 7136 and gives 35.68. The result comes from double arithmetic, so it may sit a
         * tiny amount off the exact decimal.
         */
        fun grid(v: Double): Double = Math.round(v / LOCATION_GRID) * LOCATION_GRID
    }

    /** Join/leave an official event. */
    suspend fun joinOfficial(id: String, on: Boolean): Ok =
        json.decodeFromString(Ok.serializer(), raw(if (on) "PUT" else "DELETE", "/official-events/$id/participation"))

    /** Post an announcement to the event. */
    suspend fun announce(id: String, body: String): IdResult =
        json.decodeFromString(IdResult.serializer(), raw("POST", "/official-events/$id/announcements", json.encodeToString(AnnouncementCreate.serializer(), AnnouncementCreate(body))))

    /** Upload the event banner as JPEG. */
    suspend fun putOfficialEventImage(id: String, jpeg: ByteArray): AvatarResult =
        json.decodeFromString(AvatarResult.serializer(), bytes("PUT", "/official-events/$id/image", jpeg, "image/jpeg").decodeToString())

    /** Fetch the event banner; the version is sent as a query parameter. */
    suspend fun officialEventImage(id: String, version: String): ByteArray =
        bytes("GET", "/official-events/$id/image?v=$version")

    /** Fetch the venue of an official event. */
    suspend fun venue(id: String): Venue =
        json.decodeFromString(Venue.serializer(), raw("GET", "/official-events/$id/venue"))

    /** Check in to the event with a token; coordinates are rounded to the grid. */
    suspend fun checkin(id: String, token: String, lat: Double, lng: Double): IdResult =
        json.decodeFromString(IdResult.serializer(), raw("POST", "/official-events/$id/checkin",
            json.encodeToString(CheckinRequest.serializer(), CheckinRequest(token, grid(lat), grid(lng)))))

    /** Publish which badges I display. */
    suspend fun putMyBadges(shown: List<String>): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/me/badges", json.encodeToString(BadgesPut.serializer(), BadgesPut(shown))))

    /** Register the push token for this device. */
    suspend fun putPushToken(deviceId: String, token: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/devices/$deviceId/push-token", json.encodeToString(PushTokenRequest.serializer(), PushTokenRequest(token))))

    /** Save the encrypted vehicle data. */
    suspend fun putVehicle(ciphertext: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/me/vehicle", json.encodeToString(Vehicle.serializer(), Vehicle(ciphertext))))

    /** Delete the stored vehicle. */
    suspend fun deleteVehicle(): Ok =
        json.decodeFromString(Ok.serializer(), raw("DELETE", "/me/vehicle"))
}
