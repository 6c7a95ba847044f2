/*
 * Drives the friends tab through MainActivity on a fixed 360×720 dp xhdpi screen, with one
 * signed-in account and other users created straight on the test server. The rule chain calls
 * Host.fresh() and registers the app's account before the activity starts, and stores its id in
 * me. Tests act through the UI with see(), type() and taps. They then check the result through the
 * other user's Api, the app's own Api, a model, or the server's store.
 */
package app.beacon.ui

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.beacon.Host
import app.beacon.MainActivity
import app.beacon.Shared
import app.beacon.TestNet
import app.beacon.TestNet.handle
import app.beacon.TestNet.user
import app.beacon.core.Api
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.RegisterRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The friends tab, requests, profiles, groups and the car, driven through MainActivity by a signed-in user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class FriendScreensTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var me: String
    @get:Rule val chain: TestRule = RuleChain.outerRule { base, _ ->
        Host.fresh()
        // handle("a") serves as both handle and display name. totpSkip() runs before api.me()
        // reads the id.
        me = runBlocking { Shared.account(TestNet.app).run { handle("a").let { register(RegisterRequest(it, it, TestNet.PW)) }; totpSkip(); api.me().id } }
        base
    }.around(rule)

    private fun see(text: String, click: Boolean = false) {
        // Waits up to 10 s for at least one node with exactly this text.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // Taps the last match, so a label that appears more than once still gets a single,
        // definite click.
        if (click) rule.onAllNodesWithText(text).onLast().performClick()
    }
    private fun type(field: String, text: String) = rule.onNodeWithContentDescription(field).performTextInput(text)

    /** Another user, as (id, name, api); a friend of mine when [friend]. */
    private fun other(tag: String, friend: Boolean = false): Triple<String, String, Api> = runBlocking {
        val h = handle(tag)
        // user(h) returns the new account's id and an Api signed in as it.
        val (id, api) = user(h)
        // The other user requests and the app's account accepts, so the friendship exists before
        // the UI loads it.
        if (friend) { api.requestFriend(FriendRequest(userId = me)); Shared.account(TestNet.app).api.acceptFriend(id) }
        Triple(id, h, api)
    }

    /**
     * Waits for 友達を追加 so that later steps start on a tab that has loaded.
     */
    private fun friendsTab() { see("友達", click = true); see("友達を追加") }

    @Test fun findByHandleAndSendARequest() {
        val (_, b, api) = other("b")
        friendsTab()
        // Two characters of the handle find nobody, so the 見つかりません state is checked before the
        // full "@handle" replaces the text.
        type("@IDで探す", b.take(2))
        see("見つかりません")
        rule.onNodeWithContentDescription("@IDで探す").performTextReplacement("@$b")
        see(b)
        rule.onNodeWithContentDescription("友達申請").performClick()
        see("申請中")
        // The request shows up on the other side: b's incoming list holds exactly me.
        assertEquals(listOf(me), runBlocking { api.friendRequests().incoming.map { it.id } })
    }

    @Test fun acceptARequest() {
        val (id, b, api) = other("b")
        runBlocking { api.requestFriend(FriendRequest(userId = me)) }
        friendsTab()
        // The tab counts the one pending request before the add screen is opened.
        see("申請 1")
        see("友達を追加", click = true)
        see("届いた申請 1")
        rule.onNodeWithContentDescription("承認").performClick()
        // Waits on the friends model rather than the screen, so the accepted friend is loaded
        // before going back to the tab.
        rule.waitUntil(10_000) { rule.activity.models.friends.friends.any { it.id == id } }
        rule.onNodeWithContentDescription("戻る").performClick()
        // The tab now counts one friend, and b's name is listed.
        see("友達 1")
        see(b)
    }

    @Test fun openAProfileThenBlockAndUnblock() {
        val (id, b, _) = other("b", friend = true)
        friendsTab()
        see(b, click = true)
        see("募集に誘う")
        // The block button may sit below the fold, so it is scrolled into view first.
        rule.onNodeWithText("ブロックする").performScrollTo().performClick()
        see("ブロック", click = true)
        see("ブロックしています")
        // The server's block list holds exactly b.
        assertEquals(listOf(id), runBlocking { Shared.account(TestNet.app).api.blocks().blocks.map { it.id } })
        see("ブロックを解除", click = true)
        // Blocking ended the friendship, so the profile offers a request again.
        see("友達申請")
    }

    @Test fun makeAGroupOfTwoAndRenameIt() {
        val (b, bn, _) = other("b", friend = true)
        val (c, cn, _) = other("c", friend = true)
        friendsTab()
        see("グループ", click = true)
        rule.onNodeWithContentDescription("グループを作る").performClick()
        type("名前", "山の会")
        see(bn, click = true); see(cn, click = true)
        // Both picks are counted before saving.
        see("メンバー 2")
        see("保存", click = true)
        see("2人")
        // The saved group shows 2人, and tapping its name reopens it for editing.
        see("山の会", click = true)
        rule.onNodeWithContentDescription("名前").performTextReplacement("海の会")
        see("保存", click = true)
        see("海の会")
        // The field shows the new name at once; the save reaches the server a moment later.
        rule.waitUntil(10_000) { runBlocking { Shared.account(TestNet.app).api.groups().groups.single().name } == "海の会" }
        val g = runBlocking { Shared.account(TestNet.app).api.groups().groups.single() }
        // The members are compared as a set, so their order is not checked.
        assertEquals("海の会" to setOf(b, c), g.name to g.memberIds.toSet())
    }

    @Test fun saveACarAndSeeItAfterReload() {
        fun open() {
            // Waits until the friends model has loaded the signed-in user before tapping 自分.
            rule.waitUntil(10_000) { rule.activity.models.friends.me != null }
            rule.onNodeWithContentDescription("自分").performClick()
            see("プロフィールを編集", click = true)
            see("車", click = true)
        }
        open()
        type("車種", "プリウス"); type("色", "白"); type("ナンバー", "品川 300 あ 12-34")
        // One tap of 増やす; after the reload the seat count reads 5人.
        rule.onNodeWithContentDescription("増やす").performClick()
        see("保存", click = true)
        see("プリウス")
        // Recreating the activity means the values checked next are read by a new activity.
        rule.activityRule.scenario.recreate()
        open()
        see("品川 300 あ 12-34"); see("5人")
        // The plate digits do not appear in the server's stored vehicle field.
        assertFalse(Host.server.store.users[me]!!.vehicle!!.contains("12-34"))
    }
}
