package app.beacon.core

import app.beacon.core.api.models.Device
import app.beacon.core.api.models.SealedKey
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Thread-key handling.
 *
 * A content key is sealed to each device whose certificate verifies against
 * the account key.
 */
class KeyRing(private val crypto: Crypto) {
    /**
     * Unknown fields are ignored so payloads with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** A fresh random content key. */
    fun newKey(): ByteArray = crypto.randomKey()

    /**
     * Seal [key] to the devices in [devices].
     *
     * Each device's box key is checked against its certificate and the
     * account key before the key is sealed to it; a device without a
     * certificate or failing the check is left out.
     */
    fun sealTo(key: ByteArray, accountPublicKey: ByteArray, devices: List<Device>): List<SealedKey> =
        devices.mapNotNull { device ->
            val certificate = device.certificate
            // Devices without a certificate are dropped, so the result can be shorter than
            // devices, or empty.
            if (certificate == null) return@mapNotNull null
            val boxKey = unb64(device.publicKey)
            // A box key not signed by the account for this sign key and createdAt fails here and
            // gets nothing sealed.
            if (!crypto.verifyCertificate(accountPublicKey, boxKey, unb64(device.signPublicKey), device.createdAt, unb64(certificate))) {
                return@mapNotNull null
            }
            SealedKey(device.id, b64(crypto.seal(key, boxKey)))
        }

    /** Open the content key sealed to this device. */
    fun open(sealed: String, box: KeyPair): ByteArray? =
        runCatching { crypto.openSealed(unb64(sealed), box) }.getOrNull()

    fun encrypt(p: Payload, key: ByteArray): String {
        val plain = json.encodeToString(p).toByteArray(Charsets.UTF_8)
        return b64(crypto.encrypt(plain, key))
    }

    fun decrypt(payload: String, key: ByteArray): Payload? =
        runCatching {
            json.decodeFromString<Payload>(String(crypto.decrypt(unb64(payload), key), Charsets.UTF_8))
        }.getOrNull()

    /**
     * Each call draws a fresh nonce, so the same name seals to different text every time.
     */
    fun sealName(name: String, key: ByteArray): String =
        b64(crypto.encrypt(name.toByteArray(Charsets.UTF_8), key))

    fun openName(c: String, key: ByteArray): String? =
        runCatching { String(crypto.decrypt(unb64(c), key), Charsets.UTF_8) }.getOrNull()
}
