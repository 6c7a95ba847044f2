package app.beacon.core

import app.beacon.core.api.models.AppealCreate
import app.beacon.core.api.models.DeviceApproveRequest
import app.beacon.core.api.models.DeviceList
import app.beacon.core.api.models.DeviceRegisterRequest
import app.beacon.core.api.models.DeviceRegisterResult
import app.beacon.core.api.models.IdResult
import app.beacon.core.api.models.KeyBackup
import app.beacon.core.api.models.Me
import app.beacon.core.api.models.Ok
import app.beacon.core.api.models.ReportCreate
import app.beacon.core.api.models.Suspension
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The typed client for the server. Each call sends its request through [raw]
 * and decodes the JSON response body.
 */
class Api(
    private val json: Json,
) {
    companion object {
        /**
         * Map a room id to its REST path: "dm:" ids go to /dms, "gc:" ids to
         * /group-chats, anything else is a recruitment id.
         */
        fun roomPath(id: String): String = when {
            // Only the leading "dm:" is removed, so "dm:42" becomes "/dms/42" and a bare "dm:"
            // gives "/dms/".
            id.startsWith("dm:") -> "/dms/" + id.removePrefix("dm:")
            // No id can start with both prefixes, so the order of these checks does not matter;
            // "gc:7" becomes "/group-chats/7".
            id.startsWith("gc:") -> "/group-chats/" + id.removePrefix("gc:")
            else -> "/recruitments/$id"
        }

        /** Snap [v] to the nearest multiple of 0.005. */
        fun grid(v: Double): Double = Math.round(v / 0.005) * 0.005
    }

    // ─── convenience passthroughs used by repositories ────────────────────────
    suspend fun logout(): Ok = json.decodeFromString(raw("POST", "/auth/logout"))
    /**
     * Each call decodes the whole response body into its return type, so a body that does not fit
     * that type makes decodeFromString throw.
     */
    suspend fun me(): Me = json.decodeFromString(raw("GET", "/me"))
    suspend fun suspension(): Suspension = json.decodeFromString(raw("GET", "/me/suspension"))
    /**
     * The text is wrapped in AppealCreate, so the body is that model's JSON object rather than a
     * bare JSON string.
     */
    suspend fun appeal(text: String): Ok =
        json.decodeFromString(raw("POST", "/me/appeal", json.encodeToString(AppealCreate(text))))
    suspend fun report(r: ReportCreate): IdResult =
        json.decodeFromString(raw("POST", "/reports", json.encodeToString(r)))
    suspend fun registerDevice(r: DeviceRegisterRequest): DeviceRegisterResult =
        json.decodeFromString(raw("POST", "/devices", json.encodeToString(r)))
    suspend fun devices(): DeviceList = json.decodeFromString(raw("GET", "/devices"))
    suspend fun approveDevice(id: String, r: DeviceApproveRequest): Ok =
        json.decodeFromString(raw("POST", "/devices/$id/approve", json.encodeToString(r)))
    suspend fun deleteDevice(id: String): Ok = json.decodeFromString(raw("DELETE", "/devices/$id"))
    suspend fun keyBackup(): KeyBackup = json.decodeFromString(raw("GET", "/me/key-backup"))

}
