package app.beacon.core

import app.beacon.core.api.models.CodeRequest
import app.beacon.core.api.models.OAuthCallbackRequest
import app.beacon.core.api.models.OAuthCallbackResult
import app.beacon.core.api.models.OAuthStart
import app.beacon.core.api.models.Ok
import app.beacon.core.api.models.PasskeyList
import app.beacon.core.api.models.PasskeyRequest
import app.beacon.core.api.models.Provider
import app.beacon.core.api.models.SessionResult
import app.beacon.core.api.models.StageResult
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class Api(val base: String, private val json: Json) {
  companion object {
    /**
     * Only the "dm:" and "gc:" prefixes are stripped and mapped. Any other id, even one with
     * another prefix, goes under /recruitments unchanged.
     */
    fun roomPath(id: String): String = when {
      id.startsWith("dm:") -> "/dms/${id.removePrefix("dm:")}"
      id.startsWith("gc:") -> "/group-chats/${id.removePrefix("gc:")}"
      else -> "/recruitments/$id"
    }

    /**
     * Rounds to the nearest multiple of 0.005, with halves going up. For example, 1.2374 / 0.005 =
     * 247.48, which rounds to 247 and gives 1.235. The result is a Double, so it can carry binary
     * error such as 1.2350000000000001.
     */
    fun grid(v: Double) = Math.round(v / 0.005) * 0.005
  }

  suspend fun totpVerify(code: String): StageResult = json.decodeFromString(raw("POST", "/auth/totp/verify", json.encodeToString(CodeRequest(code))))
  suspend fun totpSkip(): StageResult = json.decodeFromString(raw("POST", "/auth/totp/skip"))
  suspend fun recovery(code: String): StageResult = json.decodeFromString(raw("POST", "/auth/recovery", json.encodeToString(CodeRequest(code))))

  // passkey
  suspend fun passkeyLoginOptions() = raw("POST", "/auth/passkey/options")
  suspend fun loginPasskey(responseJson: String): SessionResult =
    json.decodeFromString(raw("POST", "/auth/passkey", json.encodeToString(PasskeyRequest(responseJson))))

  suspend fun passkeyRegisterOptions() = raw("POST", "/auth/passkey/register/options")
  suspend fun registerPasskey(responseJson: String, deviceName: String?): Ok =
    json.decodeFromString(raw("POST", "/auth/passkey/register", json.encodeToString(PasskeyRequest(responseJson, deviceName))))

  suspend fun passkeys(): PasskeyList = json.decodeFromString(raw("GET", "/auth/passkeys"))
  suspend fun deletePasskey(id: String): Ok = json.decodeFromString(raw("DELETE", "/auth/passkeys/$id"))

  // OAuth
  suspend fun oauthStart(p: Provider): OAuthStart =
    json.decodeFromString(raw("POST", "/auth/oauth/${p.value}/start"))

  suspend fun oauthCallback(p: Provider, code: String, state: String): OAuthCallbackResult =
    json.decodeFromString(raw("POST", "/auth/oauth/${p.value}/callback", json.encodeToString(OAuthCallbackRequest(code, state))))

}
