package app.beacon.core

import app.beacon.core.api.models.Device
import app.beacon.core.api.models.DeviceApproveRequest
import app.beacon.core.api.models.DeviceRegisterRequest
import app.beacon.core.api.models.KeyBackup
import app.beacon.core.api.models.KeyBackupEntry
import app.beacon.core.api.models.PasswordLoginRequest
import app.beacon.core.api.models.Provider
import app.beacon.core.api.models.RegisterRequest
import app.beacon.core.api.models.SealedKey
import app.beacon.core.api.models.SessionResult
import app.beacon.core.api.models.Stage
import app.beacon.core.api.models.StageResult
import app.beacon.core.api.models.Suspension
import app.beacon.core.api.models.TotpSetup
import kotlinx.serialization.json.Json

/**
 * サインイン状態と端末鍵。
 *
 * The account key is an Ed25519 pair made at sign-up: it certifies each device's box and sign keys,
 * is backed up under every recovery code (Argon2id) and reaches a new device either from that backup
 * or sealed to it by a device that approves it. Content keys are sealed to devices whose certificate
 * verifies against the account key.
 */
class Account(
    private val store: SecureStore,
    private val crypto: Crypto,
    baseUrl: String,
    private val deviceName: String,
) {
    enum class Trust { UNVERIFIED, VERIFIED, CHANGED }

    val api = Api(baseUrl) { store["token"] }
    val keys = KeyRing(crypto)

    val deviceId: String? get() = store["device"]

    /** null = signed out. */
    val state: Stage? get() = store["stage"]?.let { Stage.decode(it) }

    /** Ed25519 secret keys hold their public key in the last 32 bytes. */
    val publicKey: ByteArray? get() = accountSecret()?.copyOfRange(32, 64)

    @Volatile private var restored = false

    fun takeRestored(): Boolean = restored.also { restored = false }

    suspend fun register(r: RegisterRequest) {
        val s = api.register(r)
        // A new account gets its key now; the device is certified with it once the stage allows.
        store["account"] = b64(crypto.signKeyPair().secretKey)
        session(s)
    }

    suspend fun login(handle: String, password: String) = session(api.loginPassword(PasswordLoginRequest(handle, password)))

    suspend fun totpSetup(): TotpSetup = api.totpSetup()

    /** The recovery codes to show, already backed up, when the server hands out new ones. */
    suspend fun totpVerify(code: String): List<String>? = staged(api.totpVerify(code))

    suspend fun totpSkip(): List<String>? = staged(api.totpSkip())

    /** Signs in with a recovery code, or when already in, only restores the account key with it. */
    suspend fun recover(code: String) {
        val r = if (state == Stage.FULL) null else api.recovery(code)
        val sk = (listOfNotNull(r?.wrappedKey).ifEmpty { api.keyBackup().backups.map { it.wrappedKey } })
            .firstNotNullOfOrNull { runCatching { crypto.unwrapWithCode(unb64(it), code) }.getOrNull() }
        if (sk != null) {
            store["account"] = b64(sk)
            restored = true
            // A device registered before the restore registers again, certified this time.
            deviceId?.let { old -> store["device"] = null; enter(Stage.FULL); runCatching { api.deleteDevice(old) } }
        }
        r?.let { staged(it) }
    }

    suspend fun passkeyOptions(): String = api.passkeyLoginOptions()

    suspend fun loginPasskey(responseJson: String) = session(api.loginPasskey(responseJson))

    suspend fun passkeyRegisterOptions(): String = api.passkeyRegisterOptions()

    suspend fun registerPasskey(responseJson: String) {
        api.registerPasskey(responseJson, deviceName)
    }

    suspend fun oauthStart(p: Provider): String = api.oauthStart(p).url

    /** The signup token for a new account, or null once signed in. */
    suspend fun oauthCallback(p: Provider, code: String, state: String): String? {
        val r = api.oauthCallback(p, code, state)
        val token = r.token ?: return r.signupToken
        session(SessionResult(token, r.stage ?: Stage.FULL))
        return null
    }

    /** The server forgets this device and session as far as it can; this phone forgets everything. */
    suspend fun signOut() {
        deviceId?.let { runCatching { api.deleteDevice(it) } }
        runCatching { api.logout() }
        store.clear()
        restored = false
    }

    /** Let in from the waitlist: the stage is stored as full, so a restart lands on home. */
    suspend fun admitted() = enter(Stage.FULL)

    /** Certifies another device of this account and seals the account key to it. */
    suspend fun approve(deviceId: String) {
        val sk = accountSecret() ?: throw IllegalStateException("no account key")
        val d = api.devices().devices.first { it.id == deviceId }
        val box = unb64(d.publicKey)
        val cert = crypto.certificate(sk, box, unb64(d.signPublicKey), d.createdAt)
        api.approveDevice(deviceId, DeviceApproveRequest(b64(cert), b64(crypto.seal(sk, box))))
    }

    fun openKey(sealed: String): ByteArray? = boxPair()?.let { keys.open(sealed, it) }

    /** Seals [key] to every approved device of mine. */
    suspend fun sealForMine(key: ByteArray): List<SealedKey> {
        pickUp()
        val devices = api.devices().devices
        val pk = publicKey ?: unb64(api.userKeys(api.me().id).accountPublicKey)
        return keys.sealTo(key, pk, devices)
    }

    /** The first key seen for a user is pinned; a different one later seals nothing until verified. */
    fun sealFor(key: ByteArray, userId: String, accountPublicKey: String, devices: List<Device>): List<SealedKey> {
        val pk = unb64(accountPublicKey)
        if (trust(userId, pk) == Trust.CHANGED) return emptyList()
        if (store["pin.$userId"] == null) store["pin.$userId"] = accountPublicKey
        return keys.sealTo(key, pk, devices)
    }

    fun verify(userId: String, accountPublicKey: ByteArray) {
        store["pin.$userId"] = b64(accountPublicKey)
        store["verified.$userId"] = "1"
    }

    fun trust(userId: String, accountPublicKey: ByteArray): Trust {
        val pin = store["pin.$userId"]?.let { unb64(it) } ?: return Trust.UNVERIFIED
        return when {
            !pin.contentEquals(accountPublicKey) -> Trust.CHANGED
            store["verified.$userId"] != null -> Trust.VERIFIED
            else -> Trust.UNVERIFIED
        }
    }

    fun safetyNumber(accountPublicKey: ByteArray): List<String>? = publicKey?.let { crypto.safetyNumber(it, accountPublicKey) }

    /** A call refused with "suspended": this session stays suspended until the server lifts it. */
    fun suspended() { store["stage"] = Stage.SUSPENDED.value }

    /** The suspension; once the server has lifted it, this device goes back in. */
    suspend fun suspension(): Suspension = api.suspension().also { if (it.status == Suspension.Status.RESTORED) enter(Stage.FULL) }

    /** My car, stored encrypted under a key derived from the account key. */
    suspend fun car(): Car? {
        val sk = accountSecret() ?: return null
        val v = runCatching { api.vehicle() }.getOrNull() ?: return null
        return runCatching {
            Json.decodeFromString(Car.serializer(), crypto.decrypt(unb64(v.ciphertext), crypto.derive(sk, "car")).decodeToString())
        }.getOrNull()
    }

    suspend fun saveCar(car: Car) {
        val sk = accountSecret() ?: return
        api.putVehicle(b64(crypto.encrypt(Json.encodeToString(Car.serializer(), car).encodeToByteArray(), crypto.derive(sk, "car"))))
    }

    private fun accountSecret(): ByteArray? = store["account"]?.let { unb64(it) }

    private fun boxPair(): KeyPair? {
        val pk = store["box.pk"] ?: return null
        return KeyPair(unb64(pk), unb64(store["box.sk"]!!))
    }

    private suspend fun session(s: SessionResult) {
        store["token"] = s.token
        enter(s.stage)
    }

    private suspend fun staged(r: StageResult): List<String>? {
        enter(r.stage)
        val codes = r.recoveryCodes ?: return null
        accountSecret()?.let { sk ->
            api.putKeyBackup(KeyBackup(codes.mapIndexed { i, c -> KeyBackupEntry(i, b64(crypto.wrapWithCode(sk, c))) }))
        }
        return codes
    }

    /** Once fully signed in or waitlisted, this device gets its keys registered, or picks up an approval. */
    private suspend fun enter(stage: Stage) {
        store["stage"] = stage.value
        if (stage != Stage.FULL && stage != Stage.WAITLISTED) return
        if (deviceId != null) return pickUp()
        val box = crypto.boxKeyPair()
        store["box.pk"] = b64(box.publicKey); store["box.sk"] = b64(box.secretKey)
        val sign = crypto.signKeyPair()
        store["sign.pk"] = b64(sign.publicKey); store["sign.sk"] = b64(sign.secretKey)
        val at = System.currentTimeMillis() / 1000
        val cert = accountSecret()?.let { b64(crypto.certificate(it, box.publicKey, sign.publicKey, at)) }
        val r = api.registerDevice(
            DeviceRegisterRequest(b64(box.publicKey), b64(sign.publicKey), deviceName, at, cert, publicKey?.let { b64(it) }),
        )
        store["device"] = r.id
    }

    /** An unapproved device takes the account key another device sealed to it on approval. */
    suspend fun pickUp() {
        if (accountSecret() != null || deviceId == null) return
        val sealed = api.devices().devices.firstOrNull { it.id == deviceId }?.sealedAccountKey ?: return
        openKey(sealed)?.let { store["account"] = b64(it); restored = true }
    }
}
