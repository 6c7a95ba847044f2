package app.beacon.core

import kotlinx.serialization.json.Json

/**
 * Encrypts and decrypts the conversation traffic: chat, spots, and cars.
 *
 * [version] is stamped in plaintext ahead of every sealed item; items sealed
 * under a different version are not opened.
 */
class ConversationCipher(private val crypto: Crypto) {
    /**
     * Unknown keys are skipped, so payloads carrying fields this class lacks still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Encrypt [plain] under [key], prefixing the [version] and base64-ing it. */
    fun seal(plain: ByteArray, key: ByteArray, version: Int): String =
        b64(byteArrayOf((version shr 8).toByte(), version.toByte()) + crypto.encrypt(plain, key))

    /** Inverse of [seal]. Returns null if it doesn't decrypt or has a different version. */
    fun open(sealed: String, key: ByteArray, version: Int): ByteArray? = try {
        val d = unb64(sealed)
        // The version is read as two big-endian bytes. For example, 258 is stamped as 0x01 0x02.
        // Input shorter than two bytes throws here, and the catch turns that into null.
        if (((d[0].toInt() and 0xff) shl 8) or (d[1].toInt() and 0xff) != version) null
        else crypto.decrypt(d.copyOfRange(2, d.size), key)
    } catch (_: Throwable) { null }

    /** Encrypt a [ChatBody] under the message [key]. */
    fun sealBody(b: ChatBody, key: ByteArray, version: Int): String =
        seal(json.encodeToString(ChatBody.serializer(), b).encodeToByteArray(), key, version)

    /**
     * Build the two payloads for one chat message: an encrypted [ChatBody] carrying
     * a fresh [Crypto.authKey], and a [Crypto.auth] tag over the body's evidence
     * text made with that key.
     */
    fun sealMessage(b: ChatBody, key: ByteArray, version: Int): SealedMessage {
        // A new auth key is made for each message and travels only inside the sealed body as fk.
        // Without the body key, the evidence tag cannot be checked.
        val ak = crypto.authKey()
        val sealed = sealBody(b.copy(fk = b64(ak)), key, version)
        // The evidence is computed from b itself, not from the copy that carries fk.
        val evidence = b64(crypto.auth(b.evidenceText().encodeToByteArray(), ak))
        return SealedMessage(sealed, evidence)
    }

    /** Decrypt a message body sealed by [sealBody]. Null if it doesn't decrypt or is a different version. */
    fun openBody(s: String, key: ByteArray, version: Int): ChatBody? =
        open(s, key, version)?.let {
            // A body that decrypts but is not valid JSON returns null, the same as a wrong key.
            try { json.decodeFromString(ChatBody.serializer(), it.decodeToString()) } catch (_: Throwable) { null }
        }

    // --- Spots ---
    fun sealSpot(p: Spot, key: ByteArray, version: Int): String =
        seal(json.encodeToString(Spot.serializer(), p).encodeToByteArray(), key, version)

    fun openSpot(s: String, key: ByteArray, version: Int): Spot? =
        open(s, key, version)?.let {
            try { json.decodeFromString(Spot.serializer(), it.decodeToString()) } catch (_: Throwable) { null }
        }

    // --- Cars ---
    /** The car is sealed with its capacity reset to 0. */
    fun sealCar(c: Car, key: ByteArray, version: Int): String =
        seal(
            json.encodeToString(Car.serializer(), c.copy(capacity = 0))
                .encodeToByteArray(),
            key,
            version
        )

    fun openCar(s: String, key: ByteArray, version: Int): Car? =
        open(s, key, version)?.let {
            try { json.decodeFromString(Car.serializer(), it.decodeToString()) } catch (_: Throwable) { null }
        }
}
