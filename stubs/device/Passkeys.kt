// Stand-in for the device's passkey provider: answers android.credentials.CredentialManager with P-256 passkeys kept in memory.
package beacon.device

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Creates a passkey for the options' rp and user (WebAuthn registration JSON), signs the options' challenge with it (assertion JSON). */
@Implements(CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    private class Passkey(val id: ByteArray, val rp: String, val user: String, val pair: KeyPair)

    companion object {
        private const val TYPE = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
        private const val REQUEST = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
        /**
         * Passkeys are kept only in this process's memory and are shared by every instance.
         */
        private val passkeys = mutableListOf<Passkey>()
        private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
        private fun BigInteger.b32() = toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
        private fun u8(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
        private fun text(s: String) = u8(0x60 + s.length) + s.toByteArray()

        /**
         * The origin is a fixed string, not one derived from the calling app's signing certificate
         * as on a device.
         */
        private fun clientData(type: String, options: JSONObject) = JSONObject().put("type", type).put("challenge", options.getString("challenge"))
            .put("origin", "android:apk-key-hash:stand-in").toString().toByteArray()
        /** rpIdHash, flags (user present and verified, + attested data), sign count 0, then [attested]. */
        private fun authData(rp: String, flags: Int, attested: ByteArray = ByteArray(0)) = sha256(rp.toByteArray()) + u8(flags, 0, 0, 0, 0) + attested
        private fun credential(passkey: Passkey, response: JSONObject) = JSONObject().put("id", b64(passkey.id)).put("rawId", b64(passkey.id))
            .put("type", "public-key").put("authenticatorAttachment", "platform").put("response", response).put("clientExtensionResults", JSONObject()).toString()
    }

    @Implementation
    fun createCredential(context: Context, request: CreateCredentialRequest, cancel: CancellationSignal?, executor: Executor,
                         callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>) {
        val options = JSONObject(request.credentialData.getString(REQUEST)!!)
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val passkey = Passkey(ByteArray(16).also(SecureRandom()::nextBytes), options.getJSONObject("rp").getString("id"), options.getJSONObject("user").getString("id"), pair)
        val point = (pair.public as ECPublicKey).w
        // COSE EC2 key {1: 2, 3: -7, -1: 1, -2: x, -3: y}; attestation object {"fmt": "none", "attStmt": {}, "authData": …} in CBOR
        val cose = u8(0xA5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21, 0x58, 0x20) + point.affineX.b32() + u8(0x22, 0x58, 0x20) + point.affineY.b32()
        val auth = authData(passkey.rp, 0x45, ByteArray(16) + u8(0, passkey.id.size) + passkey.id + cose)
        val att = u8(0xA3) + text("fmt") + text("none") + text("attStmt") + u8(0xA0) + text("authData") + u8(0x59, auth.size shr 8, auth.size and 255) + auth
        val json = credential(passkey, JSONObject().put("clientDataJSON", b64(clientData("webauthn.create", options))).put("attestationObject", b64(att))
            .put("authenticatorData", b64(auth)).put("publicKey", b64(pair.public.encoded)).put("publicKeyAlgorithm", -7))
        passkeys += passkey
        executor.execute { callback.onResult(CreateCredentialResponse(Bundle().apply { putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON", json) })) }
    }

    @Implementation
    fun getCredential(context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
                      callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        val options = request.credentialOptions.firstOrNull { it.type == TYPE }?.credentialRetrievalData?.getString(REQUEST)?.let(::JSONObject)
        val allowed = options?.optJSONArray("allowCredentials")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
        // Instead of letting the user choose, this takes the most recently created matching
        // passkey; the sign count in every assertion stays 0.
        val passkey = passkeys.lastOrNull { it.rp == options?.optString("rpId") && (allowed.isNullOrEmpty() || b64(it.id) in allowed) }
        if (options == null || passkey == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no passkey")) }
            return
        }
        val client = clientData("webauthn.get", options)
        val auth = authData(passkey.rp, 0x05)
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(passkey.pair.private); update(auth + sha256(client)); sign() }
        val json = credential(passkey, JSONObject().put("clientDataJSON", b64(client)).put("authenticatorData", b64(auth))
            .put("signature", b64(sig)).put("userHandle", passkey.user))
        executor.execute { callback.onResult(GetCredentialResponse(Credential(TYPE, Bundle().apply { putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON", json) }))) }
    }
}
