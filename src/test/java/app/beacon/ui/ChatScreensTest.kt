/*
 * Drives the chat screens end to end under Robolectric. The app's own account acts through
 * MainActivity's UI and view models, while a second account, registered in an isolated context,
 * reads and writes the same conversation through its own LiveRoom. The rule chain calls
 * Host.fresh() and registers the app's account before the activity launches, so aId is set when a
 * test body starts. Each test first makes the two accounts friends, then opens a recruitment chat
 * or a DM, and uses until() to poll until both sides agree on messages, photos, polls, reports or
 * unread counts.
 */
package app.beacon.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import app.beacon.ChatPhotos
import app.beacon.Draft
import app.beacon.Host
import app.beacon.LiveRoom
import app.beacon.MainActivity
import app.beacon.Shared
import app.beacon.TestNet
import app.beacon.core.Account
import app.beacon.core.ChatDb
import app.beacon.core.Place
import app.beacon.core.SecureStore
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.Participant
import app.beacon.core.api.models.RegisterRequest
import app.beacon.core.api.models.ReportCreate
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Two accounts against the replacement server: the app's (on screen) and a second one driven through its Account and LiveRoom. */
@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {
    /**
     * A getter rather than a stored value, so each read asks ApplicationProvider again.
     */
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Not annotated as a rule itself; chain wraps it so the setup in the outer rule runs before
     * the activity starts.
     */
    private val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var aId: String
    /**
     * The outer rule's work runs before rule's statement, so the reset and the registration of あさひ
     * happen before MainActivity launches. Reversing the order would start the activity before the
     * account exists.
     */
    @get:Rule val chain: TestRule = RuleChain.outerRule { base, _ -> Host.fresh(); aId = join(Shared.account(app), "あさひ"); base }.around(rule)

    /** The second account keeps its store, chat database and photo cache apart from the app's. */
    private val other = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
        // Returning the wrapper itself means code that asks for the application context still gets
        // these overrides, not the app's own storage.
        override fun getApplicationContext() = this
        // The "-b" suffix keeps the second account's preferences apart from the app's.
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("$name-b", mode)
        override fun getDatabasePath(name: String) = super.getDatabasePath("b-$name")
        // mkdirs makes sure the "b" subdirectory exists before anything writes into it.
        override fun getFilesDir() = File(super.getFilesDir(), "b").apply { mkdirs() }
    }
    /**
     * Lazy, so it is built on first use in friends(), after the rule chain has run, and reads
     * Host.server.base at that point.
     */
    private val b by lazy { Account(SecureStore(other), Shared.crypto, Host.server.base, "B") }
    private lateinit var bId: String
    /**
     * Set by live() so that stop() can end the room after each test; it stays null when a test
     * never opens one.
     */
    private var roomB: LiveRoom? = null
    private val nav get() = rule.activity.nav
    private val m get() = rule.activity.models

    /**
     * Registers with a handle from TestNet.handle("") and the shared test password, calls
     * totpSkip(), and returns the id that me() reports.
     */
    private fun join(acc: Account, name: String) = runBlocking {
        acc.register(RegisterRequest(TestNet.handle(""), name, TestNet.PW)); acc.totpSkip(); acc.api.me().id
    }
    /**
     * Sets bId, so it must run before live() or any use of bId. b sends the request and the app's
     * account accepts it.
     */
    private fun friends() = runBlocking {
        bId = join(b, "ばんり")
        b.api.requestFriend(FriendRequest(aId)); Shared.account(app).api.acceptFriend(bId)
    }
    /**
     * Builds b's room on b's own chat database and an IO scope whose SupervisorJob stops one
     * failed child from cancelling the rest. A null from openKey fails the test at !!, and the
     * started room is kept in roomB for teardown.
     */
    private fun live(room: String, sealed: String, version: Int) = LiveRoom(
        b, ChatDb.open(other, SecureStore(other), Shared.crypto).dao(), other, CoroutineScope(SupervisorJob() + Dispatchers.IO),
        room, b.openKey(sealed)!!, version, bId,
    ).also { it.start(); roomB = it }
    @After fun stop() { roomB?.stop() }

    /**
     * Checks ok first, so a condition that already holds returns at once. Otherwise it lets
     * Compose go idle, sleeps 20 ms and checks again, failing with "timed out" after 20 s.
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out" }; rule.waitForIdle(); Thread.sleep(20) }
    }
    private fun ui(f: () -> Unit) = rule.runOnUiThread(f)
    /**
     * Matches on the accessibility label of the node's click action, not on its text or content
     * description.
     */
    private fun labelled(l: String) = rule.onNode(SemanticsMatcher(l) { it.config.getOrNull(SemanticsActions.OnClick)?.label == l })
    /**
     * A substring match over the unmerged tree, so the text counts even inside a longer string or
     * a merged item. It returns a Boolean for until() instead of asserting.
     */
    private fun shows(t: String) = rule.onAllNodesWithText(t, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun send(text: String) {
        rule.onNodeWithContentDescription("メッセージ").performTextInput(text)
        labelled("送信").performClick()
    }

    @Test fun recruitmentChatTextPhotoPollAndReport() {
        friends()
        var rec: String? = null
        // create reports the new recruitment id through its callback, so the test waits for rec to
        // be set before going on.
        ui { m.recruit.draft = Draft(title = "ごはん", place = Place("駅", 35.68, 139.76), capacity = 1); m.recruit.create(emptyList()) { rec = it } }
        until { rec != null }
        val id = rec!!
        // b joins through the API; the app's account then opens the recruitment and approves b
        // from its model.
        runBlocking { b.api.join(id) }
        ui { m.recruit.open(id) }
        until { m.recruit.detail?.id == id && !m.recruit.busy }
        ui { m.recruit.approve(bId) }
        // Approval is finished once the detail holds a conversation key and lists b as APPROVED.
        // Only then can b fetch its sealed key below.
        until { m.recruit.detail?.conversationKey != null && m.recruit.detail?.participants?.any { it.id == bId && it.status == Participant.Status.APPROVED } == true }
        ui { nav.go(Screen.Chat(id)) }
        until { m.recruit.room != null && shows("ごはん") }
        // Shared.showing names the open conversation as "chat:" followed by the recruitment id.
        assertEquals("chat:$id", Shared.showing)
        val ck = runBlocking { b.api.recruitment(id) }.conversationKey!!
        // The recruitment room uses the bare id, while the DM test below prefixes "dm:".
        val rb = live(id, ck.sealedKey, ck.version)
        val server = Host.server.store.recs[id]!!

        // A blank message is not sent; a text reaches the other member decrypted.
        send("   ")
        send("こんにちは")
        until { rb.messages.any { it.text == "こんにちは" && !it.mine } }
        // One stored message after both sends shows that the whitespace-only one never reached the
        // server.
        assertEquals(1, server.msgs.size)

        // A photo from the picker: shrunk to 1600 px, encrypted, uploaded; the other opens it.
        val src = File(app.cacheDir, "p.jpg").also { ImageIO.write(BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        // Registers src as the stream behind uri, so the app can read it once the picker result
        // arrives.
        val uri = Uri.parse("content://photos/1").also { shadowOf(app.contentResolver).registerInputStream(it, src.inputStream()) }
        rule.onNodeWithContentDescription("その他").performClick()
        labelled("写真").performClick()
        val act = shadowOf(rule.activity)
        // Answers the activity the app started for a result with RESULT_OK and the uri, the way a
        // picker would.
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { rb.messages.any { it.images != null } }
        val img = rb.messages.first { it.images != null }.images!![0]
        // Scaling 2000×1500 so the long side is 1600 keeps the 4:3 ratio: 1500 × 1600 / 2000 =
        // 1200.
        assertEquals(1600 to 1200, img.w to img.h)
        val jpeg = runBlocking { ChatPhotos.jpeg(other, b.api, id, img) }!!
        // b downloads and decrypts the photo; its SHA-256 must equal the hash s carried in the
        // message.
        assertEquals(img.s, Shared.crypto.sha256Hex(jpeg))
        // The server's stored bytes differ from the decrypted JPEG, so what was uploaded was not
        // the plain image.
        assertTrue(!server.media[img.id]!!.contentEquals(jpeg))

        // A poll that the other votes on; the tally shows on screen.
        rule.onNodeWithContentDescription("その他").performClick()
        labelled("投票").performClick()
        rule.onNodeWithContentDescription("題名").performTextInput("どこ行く")
        rule.onNodeWithContentDescription("項目1").performTextInput("海")
        rule.onNodeWithContentDescription("項目2").performTextInput("山")
        // performScrollTo brings the create button into view before the click.
        rule.onNodeWithText("作る").performScrollTo().performClick()
        until { rb.messages.any { it.extra?.poll != null } }
        // b votes with the option list [1]. The app's screen must then show a tally of 1人.
        rb.vote(rb.messages.first { it.extra?.poll != null }.uid, listOf(1))
        until { shows("1人") }

        // Reporting the other's message: picked, a reason, done; the server holds it with its evidence.
        rb.send("よろしく")
        until { shows("よろしく") }
        // A long press on the received message starts the report flow.
        rule.onNodeWithText("よろしく").performTouchInput { longClick() }
        until { shows("次へ") }
        rule.onNodeWithText("次へ").performClick()
        until { shows("通報の理由") }
        rule.onNodeWithText("スパム・宣伝").performClick()
        rule.onNodeWithText("通報する").performClick()
        until { shows("通報しました") }
        val rep = Host.server.store.reports.values.last()
        // The report is a MESSAGE report against b's user id, with reason SPAM and the recruitment
        // id as refId.
        assertEquals(listOf(ReportCreate.Kind.MESSAGE, bId, ReportCreate.Reason.SPAM, id), listOf(rep.r.kind, rep.r.targetId, rep.r.reason, rep.r.refId))
        // The evidence holds exactly one message: the reported text paired with the mid of the
        // server's last stored message.
        assertEquals(listOf("よろしく" to server.msgs.last().mid), rep.r.messages!!.map { it.text to it.mid })
        // No notice on the server refers to this report.
        assertTrue(Host.server.store.notices.none { it.ref == rep.id })
        rule.onNodeWithText("閉じる").performClick()
        // Closing leaves only the chat screen on the nav stack.
        until { nav.stack.toList() == listOf(Screen.Chat(id)) }
    }

    @Test fun dmStartedFromProfileAndInboxUnread() {
        friends()
        ui { nav.go(Screen.Dms) }
        // The inbox is empty before any DM exists.
        until { shows("まだメッセージはありません") }
        ui { nav.go(Screen.Profile(bId)) }
        until { shows("DM") }
        rule.onNodeWithText("DM").performClick()
        until { m.dm.room != null }
        // The DM id comes from the model once the profile's DM button has opened a room.
        val id = m.dm.current!!.id
        val ck = runBlocking { b.api.dm(id) }.conversationKey!!
        val rb = live("dm:$id", ck.sealedKey, ck.version)
        send("やあ")
        until { rb.messages.any { it.text == "やあ" && !it.mine } }
        rb.send("元気？")
        until { shows("元気？") }
        // Pops the three screens this test pushed (Dms, Profile and the DM itself), so the app's
        // room closes and the next message from b counts as unread.
        ui { repeat(3) { nav.back() } }
        until { m.dm.room == null }
        rb.send("まだいる？")
        // The server's DM list holds a single DM, with an unread count of 1.
        until { runBlocking { Shared.account(app).api.dms() }.dms.single().unread == 1 }
        ui { nav.go(Screen.Dms) }
        // ばんり's row shows one unread.
        until { rule.onAllNodes(hasText("ばんり") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("ばんり").performClick()
        // Opening the row from the inbox shows the message that arrived while the room was closed.
        until { shows("まだいる？") }
    }
}
