/*
 * Exercises device-facing features end to end under Robolectric: push, ride location sharing with
 * its notification, self-update, passkeys and QR scanning. Each test signs a user in through the
 * login model; several also create a second account with its own secure store on the same server
 * to act as the other side. The until helper loops, idling the main looper and Compose and
 * sleeping 20 ms between checks, and fails after 20 seconds. Assertions read the navigation stack,
 * Robolectric's shadows of notifications, services, activities and the package installer, and the
 * server's store.
 */
package app.beacon

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInstaller
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import app.beacon.core.Account
import app.beacon.core.ApiException
import app.beacon.core.Place
import app.beacon.core.SecureStore
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.Recruitment
import app.beacon.core.api.models.RegisterRequest
import app.beacon.core.api.models.Stage
import app.beacon.ui.Screen
import beacon.device.ShadowFirebaseMessaging
import beacon.device.ShadowProcessCameraProvider
import com.google.firebase.messaging.RemoteMessage
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push, location sharing with the ride note, self-update, passkeys and QR scanning, from their start on the device stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: TestRule = RuleChain.outerRule { base, _ -> Host.fresh(); base }.around(rule)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val me get() = Shared.account(app)
    /**
     * The screen on top of the navigation stack, or null when it is empty.
     */
    private val top get() = rule.activity.nav.stack.lastOrNull()
    private fun until(ok: () -> Boolean) {
        val t0 = System.currentTimeMillis()
        // Each pass drains the main looper and waits for Compose before re-checking, so work
        // posted to the main thread moves on; the short sleep lets background threads run.
        while (!ok()) { check(System.currentTimeMillis() - t0 < 20_000) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle(); Thread.sleep(20) }
    }
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * A handle from the nanosecond clock modulo 10^9, e.g. "d123456789".
     */
    private fun name() = "d" + System.nanoTime() % 1_000_000_000

    /**
     * Robolectric's shadow of the NotificationManager, used to read posted notifications.
     */
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Signs up through the log-in model, second step skipped; my id. */
    private fun signIn(): String {
        val l = rule.activity.models.login
        val h = name()
        rule.runOnUiThread { l.register(h, h, "pw-$h-long") }
        // register runs asynchronously; a non-null totp marks that the account exists and the
        // second step is offered.
        until { !l.busy && l.totp != null }
        rule.runOnUiThread { l.skipTotp() }
        // Skipping the second step must reach Stage.FULL before the test goes on.
        until { !l.busy && l.state == Stage.FULL }
        rule.runOnUiThread { l.recoveryCodes = null }
        // The id comes from the server through the shared account.
        return runBlocking { me.api.me().id }
    }

    /** Someone else, with an account (and keys) of their own on the same server. */
    private fun other(): Pair<Account, String> {
        // Prefixing every preferences file with "b." keeps the second account's secure store apart
        // from the first one's in the same Application.
        val ctx = object : ContextWrapper(app) { override fun getSharedPreferences(n: String, mode: Int) = super.getSharedPreferences("b.$n", mode) }
        // Shares the crypto and server base with the app, under the name "B".
        val b = Account(SecureStore(ctx), Shared.crypto, Host.server.base, "B")
        val h = name()
        // Registers, skips the second step and returns the account with its server id.
        return b to runBlocking { b.register(RegisterRequest(h, h, "pw-$h-long")); b.totpSkip(); b.api.me().id }
    }

    @Test fun friendRequestPushShowsBannerInFrontAndNotificationBehind() {
        val id = signIn()
        // Waits until the server has this device's push token, so the push below has a device to
        // reach.
        until { Host.server.store.devs[me.deviceId]?.push == ShadowFirebaseMessaging.token }
        val (b, bId) = other()
        runBlocking { b.api.requestFriend(FriendRequest(id)) }
        // Picks the notification the friend request created, by its actor.
        val n = runBlocking { me.api.notifications() }.notifications.single { it.actor?.id == bId }
        // Builds a new PushService on each call and hands it a message whose data holds only the
        // notification id under "n".
        val push = { Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle().apply { putString("n", n.id) })) }
        val text = "${n.actor!!.displayName}さんから友達申請が届きました"
        // With the activity in front, the push shows as an in-app banner; clicking it opens the
        // requests screen.
        push()
        rule.onNodeWithText(text).performClick()
        assertEquals(Screen.Requests, top)

        // Clearing the stack and moving the activity to CREATED puts the app behind, so the same
        // push must become a system notification.
        rule.runOnUiThread { rule.activity.nav.stack.clear() }
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        push()
        // Exactly one notification is posted, titled with the same text as the banner.
        val note = notes.allNotifications.single()
        assertEquals(text, note.extras.getString(Notification.EXTRA_TITLE))
        note.contentIntent.send()
        // Sending the content intent only records the activity start, so the test picks that
        // intent up here.
        val tap = shadowOf(app).nextStartedActivity
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // After resuming, the recorded intent is delivered through onNewIntent and must open the
        // requests screen again.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, tap) }
        assertEquals(Screen.Requests, top)
    }

    @Test fun rideSharesPositionsWithTheRiderShowsEtaAndStopsWhenDone() {
        val aId = signIn()
        val (b, bId) = other()
        // b requests and a accepts, making them friends before the ride is created.
        runBlocking { b.api.requestFriend(FriendRequest(aId)); me.api.acceptFriend(bId) }
        val r = rule.activity.models.recruit
        var id = ""
        rule.runOnUiThread {
            // A ride offer from 東京駅 to 品川駅; the pickup name appears later in the sharing
            // notification.
            r.draft = Draft(ride = true, title = "駅まで", place = Place("東京駅", 35.681, 139.767), dest = Place("品川駅", 35.628, 139.739))
            // create calls back with the new recruitment's id.
            r.create(emptyList()) { id = it }
        }
        until { id != "" }
        runBlocking { b.api.join(id) }
        rule.runOnUiThread { r.open(id) }
        until { !r.busy && r.detail != null }
        // Approving b must bring the recruitment to MATCHED before the detail is opened.
        rule.runOnUiThread { r.approve(bId) }
        until { !r.busy && r.detail?.status == Recruitment.Status.MATCHED }

        // b's conversation key, used further on to open the encrypted location events.
        val ck = runBlocking { b.api.recruitment(id) }.conversationKey!!
        val got = CopyOnWriteArrayList<JsonObject>()
        fun got(t: String) = got.lastOrNull { it["t"]?.jsonPrimitive?.content == t }
        val io = CoroutineScope(Dispatchers.IO)
        // b listens on the ride's live channel from an IO scope, adding every event to got; got(t)
        // returns the latest event of type t.
        val live = b.api.live(id).also { l -> io.launch { l.events.collect { got += it } }; l.start(io) }

        // Location permissions are granted before the detail opens, so starting the ride can start
        // sharing.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        rule.runOnUiThread { rule.activity.nav.go(Screen.Detail(id)) }
        until { shown("迎えに出発") }
        rule.onNodeWithText("迎えに出発").performClick()
        // Tapping "迎えに出発" must turn the recruitment ACTIVE.
        until { r.detail?.status == Recruitment.Status.ACTIVE }
        // The start of sharing only recorded a service intent, so the service is built from that
        // intent and given one start command by hand.
        val svc = Robolectric.buildService(ShareService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.70; longitude = 139.70; accuracy = 5f }
        until {
            // Fresh time and elapsed-realtime stamps on each attempt keep the fix current; it is
            // resent until b receives a "loc" event.
            lm.simulateLocation(fix.apply { time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            got("loc") != null
        }
        val loc = got("loc")!!
        // Opening the spot with b's unsealed key must give back exactly the simulated coordinates,
        // and "u" must name the driver.
        val spot = Shared.cipher.openSpot(loc["c"]!!.jsonPrimitive.content, b.openKey(ck.sealedKey)!!, ck.version)!!
        assertEquals(aId, loc["u"]!!.jsonPrimitive.content)
        assertEquals(35.70 to 139.70, spot.lat to spot.lng)

        // The notification posted under id 1 carries the estimate in its title and the distance to
        // the pickup place in its text.
        val note = notes.getNotification(1)
        assertTrue(Regex("あと\\d+分").matches(note.extras.getString(Notification.EXTRA_TITLE)!!))
        assertTrue(note.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("東京駅まで "))

        // Completing the ride must make the service stop itself; after destroy b receives
        // "loc-off" and sharing is cleared.
        rule.runOnUiThread { r.done() }
        until { shadowOf(svc.get()).isStoppedBySelf }
        svc.destroy()
        until { got("loc-off") != null }
        assertEquals(null, ShareService.sharing.value)
        // Stops the live channel and cancels its collecting scope so nothing runs past the test.
        live.stop(); io.cancel()
    }

    @Test fun updateWithWrongShaIsAbandonedAndRightOneCommitted() {
        val s = Host.server.store
        // The server reports version 2, so the app offers an update after sign-in.
        s.appVersion = 2
        try {
            signIn()
            until { shown("更新があります") }
            // a newer apk lands between the check and the download: its bytes don't match the SHA-256 the app was given
            s.appVersion = 3
            // The mismatched download must fail and leave no installer session open.
            rule.onNodeWithText("更新").performClick()
            until { shown("更新できませんでした") }
            val installer = app.packageManager.packageInstaller
            assertTrue(installer.allSessions.isEmpty())
            // With version 2 again the bytes match, the offer clears and exactly one session is
            // created.
            s.appVersion = 2
            rule.onNodeWithText("更新").performClick()
            until { rule.activity.models.friends.update == null }
            assertEquals(1, installer.allSessions.size)
            val result = shadowOf(app).nextStartedActivity
            // The installer's status intent targets the app with Updater.ACTION.
            assertEquals(Updater.ACTION, result.action)
            // the installer asks the user: it fills its answer into the app's (mutable) status intent; MainActivity hands it
            // to Updater, which opens the confirmation
            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
            // FLAG_NO_CREATE returns the PendingIntent the app already made for that intent, or
            // null; sending it fills in STATUS_PENDING_USER_ACTION and the confirmation intent.
            PendingIntent.getActivity(app, 0, result, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
                .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
            val asked = shadowOf(app).nextStartedActivity
            rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, asked) }
            // Updater must start the confirmation activity it was handed.
            assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        } finally {
            // Restores the server store's version in finally, whatever the outcome.
            s.appVersion = 1
        }
    }

    @Test fun passkeyCreatedThenUsedToLogIn() {
        val id = signIn()
        rule.runOnUiThread { rule.activity.nav.go(Screen.Passkeys) }
        rule.onNodeWithText("追加").performClick()
        // Waits for the passkey list to show "robolectric" after adding one.
        until { shown("robolectric") }
        val l = rule.activity.models.login
        rule.runOnUiThread { l.signOut() }
        until { l.state == null }
        rule.onNodeWithText("ログイン").performClick()
        rule.onNodeWithText("パスキーでログイン").performClick()
        until { !l.busy && l.state == Stage.FULL }
        // Logging in with the passkey must return to the same account id.
        assertEquals(id, runBlocking { me.api.me().id })
    }

    @Test fun passkeyWithAlteredSignatureIsRefused() {
        signIn()
        rule.runOnUiThread { rule.activity.nav.go(Screen.Passkeys) }
        rule.onNodeWithText("追加").performClick()
        until { shown("robolectric") }
        // Asks CredentialManager for an assertion directly with the server's passkey options,
        // outside the app's log-in screens.
        val o = runBlocking { CredentialManager.create(app).getCredential(app, GetCredentialRequest(listOf(GetPublicKeyCredentialOption(me.passkeyOptions())))) }
            .let { JSONObject((it.credential as PublicKeyCredential).authenticationResponseJson) }
        val r = o.getJSONObject("response")
        // Decodes the base64url signature, increments byte 10 and re-encodes without padding, so
        // only the signature is changed.
        val sig = Base64.getUrlDecoder().decode(r.getString("signature")).also { it[10] = it[10].inc() }
        r.put("signature", Base64.getUrlEncoder().withoutPadding().encodeToString(sig))
        val e = runCatching { runBlocking { me.loginPasskey(o.toString()) } }.exceptionOrNull()
        // The server must answer with the same code as a wrong password.
        assertEquals("invalid_credentials", (e as ApiException).code)
    }

    @Test fun scanningFriendsQrOpensTheirProfile() {
        signIn()
        val (b, bId) = other()
        // b's reusable invite URL drawn as a picture for the camera shadow to return.
        val friendsQr = TestNet.qrPicture(runBlocking { FriendsModel(b, MainScope(), app).inviteUrl(reusable = true) })
        try {
            shadowOf(app).grantPermissions(CAMERA)
            rule.runOnUiThread { rule.activity.nav.go(Screen.Qr(scan = true)) }
            // my own code's tab lets the camera go; back on the scanner it binds again and reads the friend's code
            until { ShadowProcessCameraProvider.bound }
            rule.onNodeWithText("自分のQR").performClick()
            until { !ShadowProcessCameraProvider.bound }
            // The picture is set while the camera is unbound, so the next bind reads it.
            ShadowProcessCameraProvider.picture = friendsQr
            rule.onNodeWithText("スキャン").performClick()
            until { top is Screen.Profile }
            assertEquals(Screen.Profile(bId), top)
            // Scanning the code must also mark b's public key as verified in my account.
            assertEquals(Account.Trust.VERIFIED, me.trust(bId, b.publicKey!!))
        } finally {
            // Cleared in finally so the shared camera shadow holds no picture after the test.
            ShadowProcessCameraProvider.picture = null
        }
    }
}
