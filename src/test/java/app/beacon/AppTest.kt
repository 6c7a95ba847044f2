/*
 * Drives the whole app under Robolectric through its own screens. The AppRule extensions wait for
 * a text to appear, click through semantics, type into fields found by content description and
 * sign a new user up. Host.fresh() runs as the outer rule before the activity rule starts
 * MainActivity. One test walks sign-up, the Me sheet, settings, log-out with removal of local chat
 * data, then a failed and a successful log-in; the other checks that back returns to the welcome
 * page and leaves the error behind.
 */
package app.beacon

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import app.beacon.core.api.models.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits for [text] to show (network work runs off the main thread), then clicks it when asked. */
fun AppRule.see(text: String, click: Boolean = false) {
    // waitUntil throws after 10 seconds; before rethrowing, every text on screen and the login
    // model's error and state are printed to help read the failure.
    try { waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) {
        println("DUMP: " + texts() + " err=" + activity.models.login.error + " state=" + activity.models.login.state); throw e
    }
    // By the semantics action: a row at the foot of a sheet may lie outside Robolectric's small screen.
    if (click) onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick)
}

fun AppRule.texts(): List<String> {
    // Collects text depth-first from each node and its children, joining one node's text parts
    // with commas.
    fun walk(n: SemanticsNode): List<String> =
        listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString()) + n.children.flatMap { walk(it) }
    // Starts from every root of the unmerged tree, so text in dialogs and sheets in their own
    // windows is included.
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::walk)
}

/**
 * Fields are found by content description, not by their visible label.
 */
fun AppRule.type(field: String, text: String) = onNodeWithContentDescription(field).performTextInput(text)

/** Signs a new user up through the app's own screens, skips the second step and lands on home. */
fun AppRule.signUp(handle: String, password: String = "pass-$handle") {
    see("はじめる", click = true)
    type("ID", handle); type("名前", "名前$handle"); type("パスワード", password)
    see("アカウントを作る", click = true)
    // The key-copy screen marks that the account exists; "あとで" then skips the second step and "地図"
    // marks home.
    see("キーをコピー")
    see("あとで", click = true)
    see("地図")
}

/** The app as a new user goes through it: sign-up, home, the Me sheet and settings, log-out and log-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Host.fresh() runs as the outer step, before the activity rule launches MainActivity.
     */
    @get:Rule val chain: TestRule = RuleChain.outerRule { base, _ -> Host.fresh(); base }.around(rule)

    @Test fun signUpMeSheetSettingsLogOutAndLogInAgain() {
        rule.signUp("alice")
        assertEquals(Stage.FULL, rule.activity.models.login.state)
        rule.onNodeWithText("地図").assertExists()
        // The Me sheet needs the profile, so the test waits for friends.me before opening it.
        rule.waitUntil(10_000) { rule.activity.models.friends.me != null }
        rule.onNodeWithContentDescription("自分").performClick()
        rule.see("名前alice"); rule.see("ひま"); rule.see("いそがしい"); rule.see("ねてる")
        rule.see("設定", click = true)
        rule.see("アカウント", click = true)
        rule.see("@alice")
        val db = rule.activity.getDatabasePath("chat.db")
        // The photo directory is created so log-out has chat media to delete; the check after
        // log-out wants both chat.db and filesDir/chat-media gone.
        ChatPhotos.dir(rule.activity).mkdirs()
        assertTrue(db.exists())
        rule.see("ログアウト", click = true)
        rule.see("はじめる")
        assertFalse(db.exists() || java.io.File(rule.activity.filesDir, "chat-media").exists())
        // The login state goes back to null after log-out.
        assertEquals(null, rule.activity.models.login.state)

        // The first "ログイン" opens the log-in page and the second submits; see clicks the last
        // matching node.
        rule.see("ログイン", click = true)
        rule.type("ID", "alice"); rule.type("パスワード", "wrong-password")
        rule.see("ログイン", click = true)
        rule.see(errorText("invalid_credentials"))
        // Replacement, not input, so the wrong password is overwritten instead of appended to.
        rule.onNodeWithContentDescription("パスワード").performTextReplacement("pass-alice")
        rule.see("ログイン", click = true)
        rule.see("地図")
        assertEquals(Stage.FULL, rule.activity.models.login.state)
    }

    @Test fun backLeavesEachSignInPageForTheWelcomeAndItsErrorStaysBehind() {
        // Presses back on the UI thread through the activity's dispatcher.
        val back = { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        rule.see("はじめる", click = true)
        // "short" is chosen so that sign-up fails with password_too_short.
        rule.type("ID", TestNet.handle("b")); rule.type("名前", "エー"); rule.type("パスワード", "short")
        rule.see("アカウントを作る", click = true)
        rule.see(errorText("password_too_short"))
        back(); rule.see("はじめる")
        rule.see("ログイン", click = true); rule.see("パスキーでログイン")
        // The sign-up page's error must not carry over to the log-in page.
        assertTrue(rule.onAllNodesWithText(errorText("password_too_short")).fetchSemanticsNodes().isEmpty())
        back(); rule.see("はじめる")
        // After leaving the log-in page, login.entry is back to null.
        assertEquals(null, rule.activity.models.login.entry)
    }
}
