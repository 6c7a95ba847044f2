/*
 * Wraps LazySodium calls for device keys, signatures, sealed boxes, authenticated encryption,
 * password-based wrapping, hashing and safety numbers. Most methods allocate a fixed-size output
 * buffer, call the native function, and pass its boolean result through check, so a failure
 * becomes a CryptoException instead of a returned flag. Byte layouts are built here: encrypt
 * prefixes a random nonce, wrapWithCode prefixes a random salt, and certificates sign a fixed
 * 72-byte message. Apart from the injected sodium instance, no state is shared between calls.
 */
package app.beacon.core

import com.goterl.lazysodium.LazySodium
import com.goterl.lazysodium.interfaces.PwHash
import com.sun.jna.NativeLong
import java.nio.ByteBuffer

/**
 * Device keys and the authenticated-encryption envelope.
 *
 * All keys are raw byte arrays; bytes that travel to the server are base64 at
 * the edge.
 *
 *   Message -> [XChaCha20-Poly1305 under a random content key]
 *   Content key -> [box seal to each device's X25519 key]
 */
class Crypto(private val sodium: LazySodium) {

    /**
     * Turns a false result from libsodium into a CryptoException named after the operation, so
     * callers never need to test return values.
     */
    private fun check(ok: Boolean, what: String) {
        if (!ok) throw CryptoException(what)
    }

    fun signKeyPair(): KeyPair {
        val pk = ByteArray(32)
        // An Ed25519 secret key in libsodium is 64 bytes, because it holds the seed followed by
        // the public key.
        val sk = ByteArray(64)
        check(sodium.cryptoSignKeypair(pk, sk), "sign keypair")
        return KeyPair(pk, sk)
    }

    fun boxKeyPair(): KeyPair {
        val pk = ByteArray(32)
        val sk = ByteArray(32)
        check(sodium.cryptoBoxKeypair(pk, sk), "box keypair")
        return KeyPair(pk, sk)
    }

    /** Detached Ed25519 signature. */
    fun sign(message: ByteArray, secretKey: ByteArray): ByteArray {
        val sig = ByteArray(64)
        check(sodium.cryptoSignDetached(sig, message, message.size.toLong(), secretKey), "sign")
        return sig
    }

    fun verify(signature: ByteArray, message: ByteArray, publicKey: ByteArray): Boolean {
        // A signature of any other length is rejected here, before the native call that expects
        // exactly 64 bytes.
        if (signature.size != 64) return false
        // A bad signature yields false rather than an exception, unlike sign.
        return sodium.cryptoSignVerifyDetached(signature, message, message.size, publicKey)
    }

    /** An account-signed binding of a device's two keys. */
    fun certificate(
        accountSecretKey: ByteArray,
        boxPublicKey: ByteArray,
        signPublicKey: ByteArray,
        createdAt: Long,
    ): ByteArray = sign(certificateMessage(boxPublicKey, signPublicKey, createdAt), accountSecretKey)

    /**
     * The same 72-byte message is rebuilt from the inputs, so it verifies only if createdAt and
     * both keys match exactly what was signed.
     */
    fun verifyCertificate(
        accountPublicKey: ByteArray,
        boxPublicKey: ByteArray,
        signPublicKey: ByteArray,
        createdAt: Long,
        certificate: ByteArray,
    ): Boolean = verify(certificate, certificateMessage(boxPublicKey, signPublicKey, createdAt), accountPublicKey)

    /**
     * The layout is box key, then sign key, then createdAt as 8 big-endian bytes. This assumes
     * both keys are 32 bytes, because a longer key throws BufferOverflowException.
     */
    private fun certificateMessage(
        boxPublicKey: ByteArray,
        signPublicKey: ByteArray,
        createdAt: Long,
    ): ByteArray =
        ByteBuffer.allocate(32 + 32 + 8).put(boxPublicKey).put(signPublicKey).putLong(createdAt).array()

    /** A fresh random content key. */
    fun randomKey(): ByteArray = sodium.randomBytesBuf(32)

    /** Anonymously seal [message] to a recipient's box public key. */
    fun seal(message: ByteArray, publicKey: ByteArray): ByteArray {
        // The 48 extra bytes are the sealed-box overhead: a 32-byte ephemeral public key plus a
        // 16-byte MAC.
        val out = ByteArray(message.size + 48)
        check(sodium.cryptoBoxSeal(out, message, message.size.toLong(), publicKey), "seal")
        return out
    }

    /** Open a sealed box with the recipient's box key pair. */
    fun openSealed(sealed: ByteArray, keyPair: KeyPair): ByteArray {
        // Input shorter than the sealed-box overhead cannot be valid, so it is rejected before
        // sizing the output.
        if (sealed.size < 48) throw CryptoException("open sealed")
        val out = ByteArray(sealed.size - 48)
        check(
            sodium.cryptoBoxSealOpen(out, sealed, sealed.size.toLong(), keyPair.publicKey, keyPair.secretKey),
            "open sealed",
        )
        return out
    }

    /** A fresh random HMAC key. */
    fun authKey(): ByteArray = sodium.randomBytesBuf(32)

    /** HMAC-SHA512/256 over [message]. */
    fun auth(message: ByteArray, key: ByteArray): ByteArray {
        val tag = ByteArray(32)
        check(sodium.cryptoAuth(tag, message, message.size.toLong(), key), "auth")
        return tag
    }

    /** Returns nonce || ciphertext || tag. */
    fun encrypt(message: ByteArray, key: ByteArray): ByteArray {
        // A 24-byte nonce is drawn fresh on every call and sent in clear, so the same key can
        // encrypt many messages.
        val nonce = sodium.randomBytesBuf(24)
        // The extra 16 bytes hold the Poly1305 tag. For example, a 10-byte message gives 26 bytes
        // here and 50 bytes returned.
        val ciphertext = ByteArray(message.size + 16)
        check(
            sodium.cryptoAeadXChaCha20Poly1305IetfEncrypt(
                ciphertext, null,
                message, message.size.toLong(),
                null, 0L, null,
                nonce, key,
            ),
            "encrypt",
        )
        return nonce + ciphertext
    }

    /** Lowercase hex SHA-256 of [message]. */
    fun sha256Hex(message: ByteArray): String {
        val digest = ByteArray(32)
        check(sodium.cryptoHashSha256(digest, message, message.size.toLong()), "sha256")
        // Each byte becomes two hex digits, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    @Throws(CryptoException::class)
    fun decrypt(box: ByteArray, key: ByteArray): ByteArray {
        val nsize = 24
        // At least 40 bytes are needed for the nonce and tag. For example, a 50-byte box splits
        // into a 24-byte nonce and 26 bytes of ciphertext, giving 10 plain bytes.
        if (box.size < nsize + 16) throw CryptoException("decrypt")
        val nonce = box.copyOfRange(0, nsize)
        val ciphertext = box.copyOfRange(nsize, box.size)
        val plain = ByteArray(ciphertext.size - 16)
        check(
            sodium.cryptoAeadXChaCha20Poly1305IetfDecrypt(
                plain, null,
                null, ciphertext, ciphertext.size.toLong(),
                null, 0L,
                nonce, key,
            ),
            "decrypt",
        )
        return plain
    }

    /** Wrap [secret] under a key derived from a human [code] with Argon2id. */
    fun wrapWithCode(secret: ByteArray, code: String): ByteArray {
        // The result is salt, nonce, ciphertext and tag, which is 56 bytes longer than secret.
        val salt = sodium.randomBytesBuf(16)
        return salt + encrypt(secret, keyFromCode(code, salt))
    }

    fun unwrapWithCode(wrapped: ByteArray, code: String): ByteArray {
        // Input of 16 bytes or fewer has no room beyond the salt. Other short input is rejected
        // inside decrypt.
        if (wrapped.size <= 16) throw CryptoException("unwrap")
        val salt = wrapped.copyOfRange(0, 16)
        return decrypt(wrapped.copyOfRange(16, wrapped.size), keyFromCode(code, salt))
    }

    private fun keyFromCode(code: String, salt: ByteArray): ByteArray {
        // Normalizing first means "AbC " and "abc" derive the same key.
        val material = normalizeCode(code).toByteArray(Charsets.UTF_8)
        val out = ByteArray(32)
        check(
            sodium.cryptoPwHash(
                out, 32, material, material.size, salt,
                2L, NativeLong(64L * 1024 * 1024),
                PwHash.Alg.PWHASH_ALG_ARGON2ID13,
            ),
            "pwhash",
        )
        return out
    }

    /** A 32-byte key derived from [secret] by hashing [context] keyed with it. */
    fun derive(secret: ByteArray, context: String): ByteArray {
        val info = context.toByteArray(Charsets.UTF_8)
        val out = ByteArray(32)
        // The key comes from a BLAKE2b generic hash of context, keyed with secret.
        check(sodium.cryptoGenericHash(out, 32, info, info.size.toLong(), secret, secret.size), "derive")
        return out
    }

    /** A 60-digit safety number fingerprinting two public keys. */
    fun safetyNumber(a: ByteArray, b: ByteArray): List<String> {
        // Sorting the keys makes the result the same whichever order a and b are passed in.
        val (x, y) = if (compare(a, b) <= 0) a to b else b to a
        val joined = x + y
        val digest = ByteArray(64)
        check(sodium.cryptoGenericHash(digest, 64, joined, joined.size.toLong(), null, 0), "hash")
        // Twelve groups each take 5 digest bytes as a 40-bit number, keep it mod 100000 and
        // zero-pad it. For example, 1234567 gives "34567", and twelve groups give 60 digits.
        return (0 until 12).map { i ->
            var acc = 0L
            for (j in 0 until 5) {
                acc = (acc shl 8) or (digest[i * 5 + j].toLong() and 0xff)
            }
            "%05d".format(acc % 100_000L)
        }
    }

    /**
     * Compares bytes as unsigned values in order; if one array is a prefix of the other, the
     * shorter one sorts first.
     */
    private fun compare(a: ByteArray, b: ByteArray): Int {
        val size = minOf(a.size, b.size)
        for (i in 0 until size) {
            val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
            if (d != 0) return d
        }
        return a.size - b.size
    }

    companion object {
        fun normalizeCode(code: String): String = code.trim().lowercase()
    }
}
