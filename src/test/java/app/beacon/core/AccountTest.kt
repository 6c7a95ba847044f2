/*
 * Tests Account on simulated phones, each a store with its own preferences suffix, against one
 * server started for the class. Accounts sign up or log in, pass or skip TOTP, and exchange sealed
 * keys. The tests show which devices are sealed to: the account's own certified ones after
 * approval or recovery, and a friend's devices only while their account key matches the one first
 * seen. The order of calls inside each test matters because it moves the server's state forward.
 */
package app.beacon.core

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import app.beacon.core.api.models.RegisterRequest
import app.beacon.core.api.models.Stage
import beacon.server.BeaconServer
import beacon.server.totp
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account (sign-in stages, device keys, key backup, sealing) against the replacement server; each phone has its own store. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * One server serves the whole class. n numbers phones and handles so users from different
     * tests never collide.
     */
    companion object {
        lateinit var srv: BeaconServer
        var n = 0
        @BeforeClass @JvmStatic fun up() { srv = BeaconServer.start() }
        @AfterClass @JvmStatic fun down() { srv.stop() }
    }

    private val crypto = Crypto(LazySodiumAndroid(SodiumAndroid()))

    /**
     * Appending the tag to the preferences names gives each phone separate storage over the same
     * application context.
     */
    private fun store(tag: String) = SecureStore(object : ContextWrapper(ApplicationProvider.getApplicationContext<Context>()) {
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences(name + tag, mode)
    })
    /**
     * The default tag is a fresh number, making each call a new phone. Reusing a tag gives a
     * second Account over the same stored data.
     */
    private fun phone(tag: String = "p" + ++n) = Account(store(tag), crypto, srv.base, tag)
    /**
     * Registers a fresh handle with the password "pw-<handle>-long". With skip false the account
     * stays at the TOTP setup stage.
     */
    private suspend fun Account.signUp(skip: Boolean = true): String =
        ("user_" + ++n).also { register(RegisterRequest(it, it, "pw-$it-long")); if (skip) totpSkip() }
    /**
     * Turns the base32 secret into bytes at five bits per character and drops a trailing partial
     * byte. It then asks the server's totp for the code of the current 30-second step plus ahead.
     */
    private fun code(secret: String, ahead: Long = 0) = totp(
        secret.map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
            .chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray(),
        System.currentTimeMillis() / 30_000 + ahead,
    )

    @Test fun registerSignOutAndLogInAgain() = runBlocking {
        val a = phone("same")
        val h = a.signUp(skip = false)
        // Right after registration without skipping, no device has been registered yet.
        assertEquals(Stage.TOTP_SETUP, a.state); assertNull(a.deviceId)
        // totpSkip returns null here and takes the account to FULL with a device key.
        assertNull(a.totpSkip())
        assertEquals(Stage.FULL, a.state); assertNotNull(a.publicKey)
        // Another store over the same storage sees the same sign-in.
        assertEquals(a.deviceId!!, phone("same").deviceId)
        a.signOut()
        // Signing out clears state, device id and public key together.
        assertNull(a.state); assertNull(a.deviceId); assertNull(a.publicKey)
        a.login(h, "pw-$h-long")
        assertEquals(Stage.FULL, a.state); assertNotNull(a.deviceId)
    }

    @Test fun totpThenRecoveryCodeRestoresKeysOnNewPhone() = runBlocking {
        val a = phone(); val h = a.signUp(skip = false)
        val secret = a.totpSetup().secret
        // totpVerify returns the recovery codes; !! fails the test if it gives none.
        val codes = a.totpVerify(code(secret))!!
        val b = phone(); b.login(h, "pw-$h-long")
        assertEquals(Stage.TOTP, b.state)
        // ahead = 1 computes the code for the next 30-second step, so this is not the code a just
        // used.
        b.totpVerify(code(secret, 1))
        // Passing TOTP alone gives FULL access but no account key, so nothing counts as restored.
        assertEquals(Stage.FULL, b.state); assertNull(b.publicKey); assertFalse(b.takeRestored())
        val c = phone(); c.login(h, "pw-$h-long")
        // Any of the codes works; the fourth one is used here.
        c.recover(codes[3])
        // takeRestored reports true once and then false.
        assertEquals(Stage.FULL, c.state); assertTrue(c.takeRestored()); assertFalse(c.takeRestored())
        assertArrayEquals(a.publicKey, c.publicKey)
        // The restored phone is certified, so my keys reach it; the one that only passed TOTP is left out.
        val k = a.keys.newKey()
        // Only certified devices receive the key: a and the recovered c, but not b.
        val sealed = a.sealForMine(k)
        assertEquals(setOf(a.deviceId, c.deviceId), sealed.map { it.deviceId }.toSet())
        assertArrayEquals(k, c.openKey(sealed.single { it.deviceId == c.deviceId }.sealedKey))
    }

    @Test fun approvedPhoneOpensKeysAndTakesAccountKey() = runBlocking {
        val a = phone(); val h = a.signUp()
        val b = phone(); b.login(h, "pw-$h-long")
        val k = a.keys.newKey()
        // Before approval, only a's own device is sealed to.
        assertEquals(listOf(a.deviceId), a.sealForMine(k).map { it.deviceId })
        a.approve(b.deviceId!!)
        val forB = a.sealForMine(k).single { it.deviceId == b.deviceId }.sealedKey
        // The key sealed for b opens only with b's keys; a gets null for it.
        assertArrayEquals(k, b.openKey(forB)); assertNull(a.openKey(forB))
        // b picks up the account key sealed to it and can seal for the account's phones itself.
        assertEquals(setOf(a.deviceId, b.deviceId), b.sealForMine(k).map { it.deviceId }.toSet())
        // b now holds the same account public key as a.
        assertTrue(b.takeRestored()); assertArrayEquals(a.publicKey, b.publicKey)
    }

    @Test fun keySealedForFriendOpensForThemOnly() = runBlocking {
        val a = phone(); a.signUp(); val b = phone(); b.signUp(); val c = phone(); c.signUp()
        val bId = b.api.me().id
        val keys = a.api.userKeys(bId)
        val k = a.keys.newKey()
        // b signed up once and has one device, so single() holds.
        val sealed = a.sealFor(k, bId, keys.accountPublicKey, keys.devices).single().sealedKey
        assertArrayEquals(k, b.openKey(sealed))
        // Neither a third user nor the sender can open a key sealed for b.
        assertNull(c.openKey(sealed)); assertNull(a.openKey(sealed))
    }

    @Test fun changedAccountKeyIsNotSealedToUntilVerified() = runBlocking {
        val a = phone(); a.signUp(); val b = phone(); b.signUp(); val c = phone(); c.signUp()
        val bId = b.api.me().id
        val bKeys = a.api.userKeys(bId); val cKeys = a.api.userKeys(c.api.me().id)
        val k = a.keys.newKey()
        // This first sealing is what makes b's account key known to a; the CHANGED result below
        // depends on it.
        a.sealFor(k, bId, bKeys.accountPublicKey, bKeys.devices)
        // Another key offered as b's: not sealed to, shown as changed.
        assertEquals(0, a.sealFor(k, bId, cKeys.accountPublicKey, cKeys.devices).size)
        assertEquals(Account.Trust.CHANGED, a.trust(bId, unb64(cKeys.accountPublicKey)))
        val bKey = unb64(bKeys.accountPublicKey)
        // The key first seen stays UNVERIFIED until verify is called.
        assertEquals(Account.Trust.UNVERIFIED, a.trust(bId, bKey))
        a.verify(bId, bKey)
        assertEquals(Account.Trust.VERIFIED, a.trust(bId, bKey))
        // Both sides derive the same safety number from the two account keys.
        assertEquals(a.safetyNumber(bKey), b.safetyNumber(a.publicKey!!))
    }
}
