/*
 * Drives the real MainActivity under Robolectric to exercise official accounts, their events and
 * venue check-in. In the first test the app's own user becomes official through the API and then
 * works entirely through the screens: creating an event with a picked image, announcing, opening
 * the venue QR and cancelling. In the second test a separate official user is set up through the
 * API, and the app's user follows, joins and checks in by camera. The rule chain resets Host and
 * registers and signs in a fresh account before the activity launches. The see and tap helpers
 * wait up to ten seconds for text before asserting or clicking.
 */
package app.beacon.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.beacon.Host
import app.beacon.MainActivity
import app.beacon.RecruitModel
import app.beacon.Shared
import app.beacon.TestNet
import app.beacon.core.Api
import app.beacon.core.api.models.OfficialApply
import app.beacon.core.api.models.OfficialEventCreate
import app.beacon.core.api.models.RegisterRequest
import beacon.device.ShadowProcessCameraProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Officials, their events, check-in by the venue code and the venue QR, on MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class OfficialScreensTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule resets Host, then registers a new handle that serves as both handle and name
     * with TestNet.PW, and skips TOTP. Only then does it return base unchanged, so the activity
     * launches with that account already registered.
     */
    @get:Rule val chain: TestRule = RuleChain.outerRule { base, _ ->
        Host.fresh(); runBlocking { Shared.account(TestNet.app).run { register(TestNet.handle("").let { RegisterRequest(it, it, TestNet.PW) }); totpSkip() } }; base
    }.around(rule)

    /**
     * Blocks until the given Api has applied for official status with fixed organisation fields.
     */
    private fun official(api: Api) = runBlocking { api.applyOfficial(OfficialApply("星の会", "観望会", "https://org.example", "a@org.example")) }
    /**
     * Encodes a 64×64 RGB image as JPEG bytes, once per test instance. These bytes are served for
     * the picked content URI in one test and uploaded directly as the event image in the other.
     */
    private val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    /**
     * A getter, so every read goes to the current activity's models.
     */
    private val m get() = rule.activity.models
    /**
     * Passes as soon as any node's text contains the given text. waitUntil throws if that has not
     * happened after 10 000 ms.
     */
    private fun see(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Several nodes may match, so the first match is the one clicked.
     */
    private fun tap(text: String) { see(text); rule.onAllNodesWithText(text, substring = true)[0].performClick() }
    /**
     * Matches nodes by the label of their OnClick action rather than by visible text.
     */
    private fun labelled(label: String) = SemanticsMatcher(label) { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }
    /**
     * Waits until the profile in m.friends.me is loaded, then opens the 自分 tab and then its 公式案内
     * entry.
     */
    private fun officials() {
        rule.waitUntil(10_000) { m.friends.me != null }
        rule.onNode(labelled("自分")).performClick()
        tap("公式案内")
    }

    @Test fun officialCreatesEventWithImageAnnouncesAndShowsTheVenueCode() {
        // Makes the app's user official before navigating, so the create-event button that the
        // next wait looks for can be present.
        official(Shared.account(rule.activity).api)
        officials()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("イベントを作る").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("イベントを作る").performClick()
        rule.onNodeWithContentDescription("タイトル").performTextInput("朝の清掃")
        rule.onNodeWithContentDescription("会場").performTextInput("東京駅")
        // Typing 東京駅 brings up a suggestion containing 丸の内一丁目. Choosing it still leaves placeName
        // as the typed 東京駅, as the later assertion expects.
        see("丸の内一丁目")
        rule.onNodeWithText("丸の内一丁目", substring = true).performScrollTo().performClick()
        rule.onNodeWithContentDescription("称号の名前").performScrollTo().performTextInput("清掃の人")
        val pic = Uri.parse("content://beacon.test/pick.jpg")
        // Makes the content resolver answer reads of pic with the JPEG bytes when the app loads
        // the picked image.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(pic) { jpeg.inputStream() }
        rule.onNode(labelled("画像を選ぶ")).performScrollTo().performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // Pops started-for-result activities until it finds the image picker. first throws if the
        // queue runs dry without one.
        val picker = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_PICK_IMAGES }
        // Hands the picker's result back to the activity with pic as its data.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(pic))
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("完了").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("完了").performClick()
        rule.onNodeWithText("作成").performClick()
        see("会場のQR")
        // The new event's id comes from the top of the navigation stack. The cast throws if any
        // other screen is on top.
        val id = (rule.activity.nav.stack.last() as Screen.OfficialEvent).id
        // getValue throws if the server holds no event under that id.
        val ev = Host.server.store.events.getValue(id)
        assertEquals("東京駅" to "清掃の人", ev.c.placeName to ev.c.badgeName)
        assertNotNull(ev.image)
        rule.onNodeWithContentDescription("メッセージ").performTextInput("雨でも開催します")
        rule.onNodeWithContentDescription("お知らせを送る").performClick()
        // Waits for the model's event to carry exactly one announcement.
        rule.waitUntil(10_000) { m.friends.event?.announcements?.size == 1 }
        rule.onNodeWithText("雨でも開催します").assertExists()
        rule.onNodeWithText("会場のQR").performScrollTo().performClick()
        see("0人がチェックインしました")
        // The code shown on the venue screen must equal the one the server stored.
        assertEquals(ev.code, m.friends.venue!!.code)
        rule.onNodeWithContentDescription("戻る").performClick()
        rule.onNodeWithText("中止する").performScrollTo().performClick()
        // The same word also appears on the screen behind the dialog, so the match is limited to
        // the dialog's button to confirm.
        rule.onNode(hasText("中止する") and hasAnyAncestor(isDialog())).performClick()
        see("中止になりました")
        // Checks the cancellation on the server's copy of the event, not only on screen.
        assertTrue(ev.cancelled)
    }

    @Test fun userFollowsJoinsAndChecksInByTheVenueCode() {
        // Camera permission is granted up front so the check-in scanner can open without a prompt.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val now = System.currentTimeMillis() / 1000
        val handle = TestNet.handle("o")
        // Registers a second user; the Api in the pair's second slot acts as the official.
        val o = runBlocking { TestNet.user(handle).second }
        val id = runBlocking {
            official(o)
            // The event runs from 600 s before now to 7200 s after now, so the current time falls
            // inside it during check-in. Its coordinates lie near the position set later in this
            // test.
            o.createOfficialEvent(OfficialEventCreate("夜の観望会", "東京駅", 35.681236, 139.767125, now - 600, now + 7200, badgeName = "星の人")).id
                .also { o.putOfficialEventImage(it, jpeg); o.announce(it, "雨でも開催します") }
        }
        officials()
        see("@$handle")
        // The app's user is not official here, so the create-event button must be absent.
        rule.onNodeWithContentDescription("イベントを作る").assertDoesNotExist()
        // Picks the フォロー button whose ancestor shows the official's handle, not any other row's
        // button.
        rule.onNode(hasText("フォロー") and hasAnyAncestor(hasText("@$handle", substring = true))).performClick()
        see("フォロー中")
        see("夜の観望会")
        rule.onNodeWithContentDescription("戻る").performClick()
        tap("近くの募集")
        tap("夜の観望会")
        see("雨でも開催します")
        rule.onNodeWithContentDescription("イベントの画像").assertExists()
        tap("参加する")
        // Opens the scanner; the position and the camera picture are set right after this.
        tap("チェックイン")
        @Suppress("UNCHECKED_CAST") // stands for the device's position until a location stand-in feeds RecruitModel.locate
        (RecruitModel::class.java.getDeclaredField("here\$delegate").apply { isAccessible = true }.get(m.recruit) as MutableState<Pair<Double, Double>?>)
            .value = 35.6812 to 139.7671
        // the camera stand-in shows a wrong venue code, then the right one after もう一度読み取る
        try {
            // A payload with the right event id but the code WRONG must be rejected with この QR
            // message before a retry is offered.
            ShadowProcessCameraProvider.picture = TestNet.qrPicture("beacon:checkin:$id:WRONG")
            see("このQRは使えません")
            // The correct payload carries the code fetched from the server through the official's
            // Api.
            ShadowProcessCameraProvider.picture = TestNet.qrPicture("beacon:checkin:$id:${runBlocking { o.venue(id).code }}")
            tap("もう一度読み取る")
            // A successful check-in shows the held badges, including the event's badge name 星の人.
            see("持っている称号")
            see("星の人")
        } finally {
            // picture is set on the class itself, so it is cleared here even when an assertion
            // above fails.
            ShadowProcessCameraProvider.picture = null
        }
    }
}
