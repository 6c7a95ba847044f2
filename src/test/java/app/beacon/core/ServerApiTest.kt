/*
 * Drives the app's Api and Live clients against one server for the class. Users come from user(),
 * which can stop before TOTP. Refusals are checked by their ApiException code. The tests cover
 * sign-in and TOTP, friends, recruitment visibility and capacity, a live DM exchange with delivery
 * receipts, media storage and the app version check.
 */
package app.beacon.core

import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.FriendRequestResult
import app.beacon.core.api.models.LatLng
import app.beacon.core.api.models.PasswordLoginRequest
import app.beacon.core.api.models.Recruitment
import app.beacon.core.api.models.RecruitmentCreate
import app.beacon.core.api.models.RegisterRequest
import app.beacon.core.api.models.SealedKey
import app.beacon.core.api.models.Stage
import beacon.server.BeaconServer
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * core.Api and core.Live, the app's own client, against the replacement server (stubs/server). Robolectric hosts it:
 * with android-all on the class path, Ktor's logger probes android.os.Build, which only loads in the sandbox.
 */
@RunWith(RobolectricTestRunner::class)
class ServerApiTest {
    companion object {
        lateinit var srv: BeaconServer
        var n = 0
        @BeforeClass @JvmStatic fun up() { srv = BeaconServer.start() }
        @AfterClass @JvmStatic fun down() { srv.stop() }
    }

    /**
     * The token lambda is read on every request, so setting token after register authenticates
     * later calls on the same client.
     */
    class U { var token: String? = null; val api = Api(srv.base) { token }; lateinit var id: String }

    /**
     * Registers "user_<n>". With skip it skips TOTP and reads id; otherwise id stays
     * uninitialised.
     */
    private fun user(skip: Boolean = true) = U().apply {
        val h = "user_" + ++n
        runBlocking { token = api.register(RegisterRequest(h, h, "pw-$h-long")).token; if (skip) { api.totpSkip(); id = api.me().id } }
    }
    private fun friends(a: U, b: U) = runBlocking { a.api.requestFriend(FriendRequest(b.id)); b.api.acceptFriend(a.id) }
    /**
     * Runs f and expects an ApiException with the given code. Success or any other exception fails
     * the cast or the comparison.
     */
    private fun refused(code: String, f: suspend () -> Unit) =
        assertEquals(code, (runCatching { runBlocking { f() } }.exceptionOrNull() as ApiException).code)

    @Test fun registerAndLogIn() = runBlocking {
        val u = user(); val handle = u.api.me().handle
        refused("handle_taken") { U().api.register(RegisterRequest(handle, "x", "another-pass")) }
        refused("invalid_credentials") { U().api.loginPassword(PasswordLoginRequest(handle, "wrong-password")) }
        // A fresh client reaches FULL directly, because TOTP was skipped at sign-up.
        assertEquals(Stage.FULL, U().api.loginPassword(PasswordLoginRequest(handle, "pw-$handle-long")).stage)
    }

    /**
     * Computes TOTP over HMAC-SHA1. The base32 secret becomes the key, the step is hashed as 8
     * big-endian bytes, and the low nibble of byte 19 picks an offset. The 31-bit value at that
     * offset, mod 1,000,000, is padded to six digits.
     */
    private fun code(secret: String, step: Long): String {
        val bits = secret.map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        val h = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array())
        val o = h[19].toInt() and 15
        return ((java.nio.ByteBuffer.wrap(h, o, 4).int and 0x7fffffff) % 1_000_000).toString().padStart(6, '0')
    }

    @Test fun totpSetupAndVerify() = runBlocking {
        // The handle is rebuilt from n, which user() has just incremented.
        val u = user(skip = false); val handle = "user_$n"
        val setup = u.api.totpSetup()
        assertTrue(setup.uri.startsWith("otpauth://totp/") && setup.uri.contains("secret=${setup.secret}"))
        val good = code(setup.secret, System.currentTimeMillis() / 30000)
        // This code is sure to differ from the valid one.
        refused("invalid_code") { u.api.totpVerify(if (good == "000000") "111111" else "000000") }
        val done = u.api.totpVerify(good)
        assertEquals(Stage.FULL, done.stage); assertEquals(8, done.recoveryCodes!!.size)
        // A password login now stops at TOTP, and its token alone does not authorise me().
        val again = U().apply { token = api.loginPassword(PasswordLoginRequest(handle, "pw-$handle-long")).also { assertEquals(Stage.TOTP, it.stage) }.token }
        refused("invalid_credentials") { again.api.me() }
        // A recovery code completes the login in place of a TOTP code.
        assertEquals(Stage.FULL, again.api.recovery(done.recoveryCodes!![0]).stage)
        assertEquals(handle, again.api.me().handle)
    }

    @Test fun friendRequestAccepted() = runBlocking {
        val a = user(); val b = user()
        // The request is by handle instead of id, and its status is OUTGOING until b accepts.
        assertEquals(FriendRequestResult.Status.OUTGOING, a.api.requestFriend(FriendRequest(handle = b.api.me().handle)).status)
        assertEquals(listOf(a.id), b.api.friendRequests().incoming.map { it.id })
        b.api.acceptFriend(a.id)
        assertEquals(listOf(b.id), a.api.friends().friends.map { it.id })
        assertTrue(b.api.notifications().notifications.any { it.type == "friend_request" && it.actor?.id == a.id })
    }

    @Test fun recruitmentJoinedByFriendRefusedToStranger() = runBlocking {
        val host = user(); val friend = user(); val late = user(); val stranger = user()
        // late is a friend too, so its refusal below comes from capacity, not visibility.
        friends(host, friend); friends(host, late)
        // The 1 after the location lets one participant in, which is why late's join fails with
        // full once friend is approved.
        val id = host.api.createRecruitment(RecruitmentCreate(RecruitmentCreate.Kind.GATHERING, RecruitmentCreate.TimeMode.NOW,
            LatLng(35.68, 139.765), 1, RecruitmentCreate.Visibility.ALL, "sealed-payload", listOf(SealedKey("d", "k")))).id
        assertEquals(listOf(id), friend.api.recruitments().recruitments.map { it.id })
        assertTrue(stranger.api.recruitments().recruitments.isEmpty())
        // A stranger gets not_found, as if the recruitment did not exist.
        refused("not_found") { stranger.api.join(id) }
        friend.api.join(id)
        // Only the host can approve; the applicant's own try is refused with not_found.
        refused("not_found") { friend.api.approve(id, friend.id, emptyList()) }
        host.api.approve(id, friend.id, emptyList())
        assertEquals(Recruitment.Status.MATCHED, friend.api.recruitment(id).status)
        refused("full") { late.api.join(id) }
    }

    /**
     * Makes the two users friends, opens their DM and returns its room id with the dm: prefix.
     */
    private fun dm(a: U, b: U) = runBlocking { friends(a, b); "dm:" + a.api.openDm(b.id, emptyList()).id }

    @Test fun liveMessageReachesOtherMember() = runBlocking {
        val a = user(); val b = user(); val room = dm(a, b)
        // ls belongs to a third user who is not a member of the room.
        val la = a.api.live(room); val lb = b.api.live(room); val ls = user().api.live(room)
        // Unlimited channels keep the collectors from blocking while events pile up.
        val ga = Channel<JsonObject>(Channel.UNLIMITED); val gb = Channel<JsonObject>(Channel.UNLIMITED)
        val jobs = listOf(launch { la.events.collect { ga.send(it) } }, launch { lb.events.collect { gb.send(it) } })
        la.start(this); lb.start(this); ls.start(this)
        withTimeout<Unit>(10_000) {
            // Discards events until one of type t arrives.
            suspend fun Channel<JsonObject>.next(t: String): JsonObject { while (true) receive().takeIf { it["t"]!!.jsonPrimitive.content == t }?.let { return it } }
            ga.next("hello"); gb.next("hello")
            // The sender later gets a 'sent' event carrying the server's mid for this message.
            la.send("""{"t":"msg","ref":"r1","c":"sealed-body","h":"tag"}""")
            val m = gb.next("msg")
            assertEquals(listOf("sealed-body", a.id), listOf(m["c"], m["from"]).map { it!!.jsonPrimitive.content })
            val mid = ga.next("sent")["mid"]!!.jsonPrimitive.content
            // Until b acknowledges it, the message is listed as undelivered.
            assertEquals(listOf(mid), a.api.messages(room).undelivered)
            b.api.ack(room, listOf(m["id"]!!.jsonPrimitive.content))
            // b's ack reaches a as a recv event listing that mid.
            assertEquals(mid, ga.next("recv")["mids"].toString().trim('[', ']', '"'))
            // The outsider's connection ends instead of joining the room.
            ls.ended.first { it }
        }
        // Stops the connections and collectors so runBlocking can return.
        la.stop(); lb.stop(); ls.stop(); jobs.forEach { it.cancel() }
    }

    @Test fun mediaUpAndDown() = runBlocking {
        val a = user(); val b = user(); val room = dm(a, b); val bytes = ByteArray(3000) { it.toByte() }
        val id = a.api.putMedia(room, bytes).id
        // Stored media gets a lowercase UUID-shaped id.
        assertTrue(id.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
        assertTrue(bytes.contentEquals(b.api.media(room, id)))
        // A user outside the room gets not_found for the same media.
        refused("not_found") { user().api.media(room, id) }
    }

    @Test fun versionCheckMatchesApk() = runBlocking {
        val v = user().api.appVersion(true)
        // Resolves the APK path against the URL the version check returns, then compares the
        // file's SHA-256 with the advertised checksum.
        val c = URL(URL(v.url), "/app/beacon-creator.apk").openConnection() as HttpURLConnection
        val sum = MessageDigest.getInstance("SHA-256").digest(c.inputStream.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(v.sha256, sum)
    }
}
