/*
 * Tests the crypto building blocks without a server. KeyRing seals keys only to devices certified
 * by the account key and encrypts payloads and names. ConversationCipher seals messages, spots and
 * cars under a key and a version number. Safety numbers and code-wrapped key backups are checked
 * as well.
 */
package app.beacon.core

import app.beacon.core.api.models.Device
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CryptoTest {
    private val crypto = Crypto(LazySodiumAndroid(SodiumAndroid()))
    private val ring = KeyRing(crypto)
    private val cipher = ConversationCipher(crypto)

    /**
     * Builds a Device whose box and signing keys are certified by the account's signing key. With
     * cert false the certificate is omitted.
     */
    private fun device(id: String, account: KeyPair, box: KeyPair, cert: Boolean = true): Device {
        val sign = crypto.signKeyPair()
        val c = crypto.certificate(account.secretKey, box.publicKey, sign.publicKey, 1000L)
        return Device(id, "phone", b64(box.publicKey), b64(sign.publicKey), 1000L, if (cert) b64(c) else null)
    }

    @Test fun sealedKeysOpenForCertifiedDevicesOnly() {
        val account = crypto.signKeyPair(); val box = crypto.boxKeyPair(); val stranger = crypto.boxKeyPair()
        val other = crypto.signKeyPair()
        val key = ring.newKey()
        // d2 has no certificate and d3's certificate is signed by another account, so only d1
        // qualifies.
        val sealed = ring.sealTo(key, account.publicKey, listOf(device("d1", account, box), device("d2", account, crypto.boxKeyPair(), cert = false), device("d3", other, crypto.boxKeyPair())))
        assertEquals(listOf("d1"), sealed.map { it.deviceId })
        assertArrayEquals(key, ring.open(sealed[0].sealedKey, box))
        // A box key pair other than d1's cannot open the sealed key and gets null.
        assertNull(ring.open(sealed[0].sealedKey, stranger))
    }

    @Test fun conversationItemsOpenAgainUnderTheirVersionOnly() {
        val key = ring.newKey()
        val p = Payload("夕飯", Place("渋谷", 35.66, 139.7), note = "駅前")
        assertEquals(p, ring.decrypt(ring.encrypt(p, key), key))
        // Decrypting with the wrong key returns null instead of throwing.
        assertNull(ring.decrypt(ring.encrypt(p, key), ring.newKey()))
        assertEquals("仲間", ring.openName(ring.sealName("仲間", key), key))
        // The last argument is a version, and opening under version 4 fails.
        val m = cipher.sealMessage(ChatBody(uid = "u1", text = "やあ"), key, 3)
        val body = cipher.openBody(m.body, key, 3)!!
        assertEquals("やあ", body.text)
        // evidence equals crypto.auth over the text, keyed with the key carried in fk.
        assertArrayEquals(crypto.auth("やあ".encodeToByteArray(), unb64(body.fk!!)), unb64(m.evidence))
        assertNull(cipher.openBody(m.body, key, 4))
        assertEquals(Spot(35.0, 139.0), cipher.openSpot(cipher.sealSpot(Spot(35.0, 139.0), key, 1), key, 1))
        // The last car field reads back as 0 although 5 was sealed, so that field is not carried
        // through sealing.
        assertEquals(Car("Prius", "白", "品川 300 あ 12-34", 0), cipher.openCar(cipher.sealCar(Car("Prius", "白", "品川 300 あ 12-34", 5), key, 1), key, 1))
    }

    @Test fun safetyNumbersAgreeOnBothSides() {
        val a = crypto.signKeyPair().publicKey; val b = crypto.signKeyPair().publicKey
        // The result does not depend on argument order, and its digits join to 60 characters.
        val n = crypto.safetyNumber(a, b)
        assertEquals(n, crypto.safetyNumber(b, a))
        assertEquals(60, n.joinToString("").length)
        assertNotEquals(n, crypto.safetyNumber(a, crypto.signKeyPair().publicKey))
    }

    @Test fun keyBackupUnwrapsWithTheRightCodeOnly() {
        val secret = crypto.randomKey()
        val wrapped = crypto.wrapWithCode(secret, "ABCD-EFGH")
        // Matching the code ignores letter case and surrounding spaces.
        assertArrayEquals(secret, crypto.unwrapWithCode(wrapped, " abcd-efgh "))
        // A wrong code throws CryptoException.
        assertThrows(CryptoException::class.java) { crypto.unwrapWithCode(wrapped, "abcd-efgx") }
    }
}
