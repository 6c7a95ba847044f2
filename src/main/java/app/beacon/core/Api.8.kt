package app.beacon.core

import app.beacon.core.api.models.AckRequest
import app.beacon.core.api.models.Dm
import app.beacon.core.api.models.DmCreate
import app.beacon.core.api.models.DmKeysPut
import app.beacon.core.api.models.DmList
import app.beacon.core.api.models.IdResult
import app.beacon.core.api.models.KeysPut
import app.beacon.core.api.models.MessageList
import app.beacon.core.api.models.Ok
import app.beacon.core.api.models.Recruitment
import app.beacon.core.api.models.SealedKey
import kotlinx.serialization.json.Json

class Api(private val baseUrl: String, private val token: () -> String?, private val json: Json) {

    // ---- recruitments ----
    suspend fun recruitment(id: String): Recruitment =
        json.decodeFromString(raw("GET", "/recruitments/$id"))
    suspend fun putKeys(id: String, k: KeysPut): Ok =
        json.decodeFromString(raw("PUT", "/recruitments/$id/keys", json.encodeToString(k)))
    /**
     * Room-scoped calls resolve through roomPath, so one id form serves recruitments, DMs and
     * group chats.
     */
    suspend fun messages(id: String): MessageList =
        json.decodeFromString(raw("GET", "${roomPath(id)}/messages"))
    suspend fun ack(id: String, ids: List<String>): Ok =
        json.decodeFromString(raw("POST", "${roomPath(id)}/messages/ack", json.encodeToString(AckRequest(ids))))
    fun live(id: String) = Live(baseUrl, token, roomPath(id))
    /**
     * Sealed bytes go out as application/octet-stream; only the reply is read as UTF-8 JSON.
     */
    suspend fun putMedia(id: String, sealed: ByteArray) =
        json.decodeFromString<IdResult>(
            bytes("POST", "${roomPath(id)}/media", sealed, "application/octet-stream").decodeToString(),
        )
    suspend fun media(id: String, mid: String) = bytes("GET", "${roomPath(id)}/media/$mid")

    // ---- DMs ----
    suspend fun openDm(userId: String, keys: List<SealedKey>): IdResult =
        json.decodeFromString(raw("POST", "/dms", json.encodeToString(DmCreate(userId, keys))))
    suspend fun dms(): DmList = json.decodeFromString(raw("GET", "/dms"))
    suspend fun dm(id: String): Dm = json.decodeFromString(raw("GET", "/dms/$id"))
    suspend fun putDmKeys(id: String, version: Int, keys: List<SealedKey>): Ok =
        json.decodeFromString(raw("PUT", "/dms/$id/keys", json.encodeToString(DmKeysPut(version, keys))))

    /**
     * roomPath checks "dm:" before "gc:"; any other id becomes a recruitment path. grid rounds the
     * quotient to a Long, halves upward, then scales back: 1.2374 / 0.005 = 247.48, which rounds
     * to 247, giving 1.235, possibly with binary floating-point error.
     */
    companion object {
        /** "dm:<uuid>" → "/dms/<uuid>"; "gc:<uuid>" → "/group-chats/<uuid>"; else recruitment. */
        fun roomPath(id: String): String = when {
            id.startsWith("dm:") -> "/dms/${id.removePrefix("dm:")}"
            id.startsWith("gc:") -> "/group-chats/${id.removePrefix("gc:")}"
            else -> "/recruitments/$id"
        }
        /** Rounds a value to the nearest multiple of 0.005. */
        fun grid(v: Double) = Math.round(v / 0.005) * 0.005
    }
}
