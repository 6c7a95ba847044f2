package app.beacon.core

import app.beacon.core.api.models.IdAvailable
import app.beacon.core.api.models.PasswordLoginRequest
import app.beacon.core.api.models.RegisterRequest
import app.beacon.core.api.models.SessionResult
import app.beacon.core.api.models.TotpSetup
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** HTTP client for the REST API. */
class Api(
    private val baseUrl: String,
    private val token: () -> String?,
) {
    companion object {
        const val DM = "dm:"
        const val GC = "gc:"
        /**
         * Example: grid(0.0126) is 0.0126 / 0.005 = 2.52, rounded to 3, giving about 0.015 with
         * floating-point error.
         */
        private const val GRID = 0.005

        /** Путь ресурса комнаты по её id: диалог, групповой чат или набор. */
        fun roomPath(id: String): String = when {
            // Any id without either prefix, including an empty one, is treated as a recruitment
            // id.
            id.startsWith(DM) -> "/dms/" + id.removePrefix(DM)
            id.startsWith(GC) -> "/group-chats/" + id.removePrefix(GC)
            else -> "/recruitments/$id"
        }

        /** Округление до ближайшего узла сетки с шагом GRID. */
        fun grid(v: Double): Double = Math.round(v / GRID) * GRID
    }

    /**
     * Unknown server fields are ignored. Null properties are left out when encoding.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** Raw escape hatch: любой метод/путь. */
    suspend fun raw(method: String, path: String, body: String? = null): String =
        bytes(method, path, body?.toByteArray(), "application/json").decodeToString()

    suspend fun bytes(method: String, path: String, body: ByteArray? = null, contentType: String = "application/json"): ByteArray =
        withContext(Dispatchers.IO) {
            val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = method
                    setRequestProperty("Accept", "application/json")
                    // The token is read on every request. When it is null, no Authorization header
                    // is sent.
                    token()?.let { setRequestProperty("Authorization", "Bearer $it") }
                    if (body != null) {
                        // Must be set before outputStream is opened, and the body must be written
                        // before responseCode is read.
                        doOutput = true
                        setRequestProperty("Content-Type", contentType)
                        outputStream.use { it.write(body) }
                    }
                }
                val code = conn.responseCode
                // Status 400 and above make inputStream throw, so the body is read from
                // errorStream. That can be null, which gives an empty array.
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                val data = stream?.use { it.readBytes() } ?: ByteArray(0)
                if (code >= 400) {
                    // Expects {"error":{"code":…}}. A missing key, a non-object or a body that is
                    // not JSON falls back to "http_<code>", e.g. "http_502".
                    val msg = runCatching {
                        json.parseToJsonElement(data.decodeToString()).jsonObject["error"]!!
                            .jsonObject["code"]!!.jsonPrimitive.content
                    }.getOrDefault("http_$code")
                    throw ApiException(code, msg)
                }
                data
            } finally {
                // Runs even when ApiException is thrown.
                conn.disconnect()
            }
        }

    private suspend inline fun <reified T> get(path: String): T =
        json.decodeFromString(raw("GET", path))

    private suspend inline fun <reified Req, reified Res> send(method: String, path: String, body: Req): Res =
        json.decodeFromString(raw(method, path, json.encodeToString(body)))

    private suspend inline fun <reified Res> post(path: String): Res =
        json.decodeFromString(raw("POST", path))

    // --- auth ---
    @Throws(UnsupportedEncodingException::class)
    suspend fun idAvailable(handle: String): IdAvailable =
        get("/auth/id-available?handle=" + URLEncoder.encode(handle, "UTF-8"))

    suspend fun register(r: RegisterRequest): SessionResult =
        json.decodeFromString(raw("POST", "/auth/register", json.encodeToString(r)))

    suspend fun loginPassword(r: PasswordLoginRequest): SessionResult =
        json.decodeFromString(raw("POST", "/auth/password", json.encodeToString(r)))

    suspend fun totpSetup(): TotpSetup = post("/auth/totp/setup")

}
