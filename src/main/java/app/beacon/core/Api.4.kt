package app.beacon.core

import app.beacon.core.api.models.AvailabilityValue
import app.beacon.core.api.models.AvatarResult
import app.beacon.core.api.models.KeyBackup
import app.beacon.core.api.models.Ok
import app.beacon.core.api.models.ProfilePatch
import app.beacon.core.api.models.Settings
import app.beacon.core.api.models.SettingsPatch
import kotlinx.serialization.json.Json

/**
 * The same Json instance encodes every request body and decodes every response, so its
 * configuration applies in both directions.
 */
class Api(
    private val json: Json,
    private val baseUrl: String = "https://beacon.example",
) {
    suspend fun putKeyBackup(b: KeyBackup): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/me/key-backup", json.encodeToString(KeyBackup.serializer(), b)))
    suspend fun patchMe(p: ProfilePatch): Ok =
        json.decodeFromString(Ok.serializer(), raw("PATCH", "/me", json.encodeToString(ProfilePatch.serializer(), p)))
    /**
     * The upload goes through bytes() with an image/jpeg content type, so the reply comes back as
     * bytes and is decoded as UTF-8 text before JSON parsing.
     */
    suspend fun putAvatar(jpeg: ByteArray): AvatarResult =
        json.decodeFromString(AvatarResult.serializer(), bytes("PUT", "/me/avatar", jpeg, "image/jpeg").decodeToString())
    /** Raw avatar bytes for a user; `version` is sent as the `v` query parameter. */
    suspend fun avatar(id: String, version: String): ByteArray = bytes("GET", "/users/$id/avatar?v=$version")

    /** Uploads the profile banner as a JPEG. */
    suspend fun putBanner(jpeg: ByteArray): AvatarResult =
        json.decodeFromString(AvatarResult.serializer(), bytes("PUT", "/me/banner", jpeg, "image/jpeg").decodeToString())
    suspend fun deleteBanner(): Ok =
        json.decodeFromString(Ok.serializer(), raw("DELETE", "/me/banner"))
    /** Raw banner bytes for a user; `version` is sent as the `v` query parameter. */
    suspend fun banner(id: String, version: String): ByteArray = bytes("GET", "/users/$id/banner?v=$version")

    suspend fun availability(): AvailabilityValue =
        json.decodeFromString(AvailabilityValue.serializer(), raw("GET", "/me/availability"))
    /**
     * This uses the same serializer as availability(), so a value read there can be sent back
     * unchanged.
     */
    suspend fun putAvailability(v: AvailabilityValue): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/me/availability", json.encodeToString(AvailabilityValue.serializer(), v)))

    suspend fun settings(): Settings =
        json.decodeFromString(Settings.serializer(), raw("GET", "/me/settings"))
    suspend fun patchSettings(p: SettingsPatch): Ok =
        json.decodeFromString(Ok.serializer(), raw("PATCH", "/me/settings", json.encodeToString(SettingsPatch.serializer(), p)))
    /** Sets the quiet window through PATCH /me/settings; null values are sent as JSON null. */
    suspend fun setQuiet(start: Int?, end: Int?): Ok =
        json.decodeFromString(Ok.serializer(), raw("PATCH", "/me/settings",
            """{"quietStart":${start},"quietEnd":${end}}"""))

    companion object {
        /** Maps a room id to its API path by its "dm:" or "gc:" prefix. */
        fun roomPath(id: String): String = when {
            // Only the leading prefix is removed, so "dm:7" gives "/dms/7" and "gc:42" gives
            // "/group-chats/42". Any other id, including an empty one, goes under /recruitments/
            // unchanged.
            id.startsWith("dm:") -> "/dms/${id.removePrefix("dm:")}"
            id.startsWith("gc:") -> "/group-chats/${id.removePrefix("gc:")}"
            else -> "/recruitments/$id"
        }

        /** Snaps a value to the nearest multiple of 0.005. */
        fun grid(v: Double): Double = Math.round(v / 0.005) * 0.005
    }
}
