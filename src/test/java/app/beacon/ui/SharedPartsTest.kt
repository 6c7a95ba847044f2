/*
 * Renders single shared composables in place of MainActivity's content, wrapped in BeaconTheme,
 * and checks their text and click results. The models behind them are built on the activity's
 * shared account. show must run before any node lookup, since it swaps the content on the UI
 * thread. The pure helpers ridePhase and members are checked directly against a hand-built
 * Recruitment.
 */
package app.beacon.ui

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import app.beacon.FriendsModel
import app.beacon.MainActivity
import app.beacon.RecruitModel
import app.beacon.Shared
import app.beacon.core.ChatExtra
import app.beacon.core.ChatMessage
import app.beacon.core.Payload
import app.beacon.core.Place
import app.beacon.core.Poll
import app.beacon.core.api.models.FoundUser
import app.beacon.core.api.models.LatLng
import app.beacon.core.api.models.Participant
import app.beacon.core.api.models.Recruitment
import app.beacon.core.api.models.Settings
import app.beacon.core.api.models.TotpSetup
import app.beacon.core.api.models.UserSummary
import app.beacon.ui.theme.BeaconTheme
import kotlinx.coroutines.MainScope
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The larger shared parts render through the real theme and act through their models. */
@RunWith(RobolectricTestRunner::class)
class SharedPartsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * setContent replaces whatever MainActivity had composed with just the given part.
     */
    private fun show(c: @Composable () -> Unit) = rule.runOnUiThread { rule.activity.setContent { BeaconTheme { c() } } }
    /**
     * Lazy, so the model is built on first use, once the rule's activity exists.
     */
    private val friends by lazy { FriendsModel(Shared.account(rule.activity), MainScope(), rule.activity) }
    private val a = UserSummary("a", "aa", "あさひ")
    private val b = UserSummary("b", "bb", "ばんり")

    /**
     * Messages from "me" set the fourth argument to true and get null in the ninth slot; every
     * other sender gets true-less "m" plus uid there.
     */
    private fun msg(uid: String, from: String, text: String?, data: String? = null) =
        ChatMessage(uid, "gc:1", from, from == "me", text, null, null, 100, if (from == "me") null else "m$uid", 0, data = data)

    @Test fun chatGroupsRunsAndIsReadOnlyWithoutRoom() {
        // The poll is serialised as a ChatExtra and carried in message 4's data field, with null
        // text.
        val poll = Json.encodeToString(ChatExtra.serializer(), ChatExtra(Poll("どこ行く", listOf("海", "山"), false, 4_000_000_000)))
        val msgs = listOf(msg("1", "a", "こんにちは"), msg("2", "a", "元気？"), msg("3", "me", "うん"), msg("4", "b", null, poll))
        show { ChatView(Nav(), "グループ", listOf(a, b), "me", msgs, null, "gc:1", DM_SPANS, UserSummary("me", "me", "自分"), { null }) }
        rule.onNodeWithText("送信中 ", substring = true).assertIsDisplayed()
        rule.onNodeWithText("どこ行く").assertExists()
        rule.onNodeWithText("この会話には送れません").assertIsDisplayed()
        // Scrolls to the first item so the earliest messages are composed before counting.
        rule.onNode(hasScrollAction()).performScrollToIndex(0)
        // One name and one avatar for あさひ's run of two messages.
        rule.onNodeWithText("あさひ").assertIsDisplayed()
        // The name あさひ appears once and the text あ is found on exactly one node, although she sent
        // two messages in a row.
        rule.onAllNodesWithText("あ").assertCountEquals(1)
    }

    @Test fun rowsOfferTheActionsOfTheRelation() {
        val nav = Nav()
        show {
            Column {
                PersonRow(friends, nav, "a", "あさひ", null, "@aa") { IncomingRequestActions(friends, a) }
                PersonRow(friends, nav, "b", "ばんり", null, "@bb") { OutgoingRequestActions(friends, b) }
                // The row whose fourth argument is true must show フォロー, while the otherwise
                // identical row for だいち shows 友達申請.
                FoundUserRow(friends, nav, FoundUser("c", "cc", "公式さん", true, false, FoundUser.Relation.NONE))
                FoundUserRow(friends, nav, FoundUser("d", "dd", "だいち", false, false, FoundUser.Relation.NONE))
            }
        }
        rule.onNodeWithContentDescription("承認").assertIsDisplayed()
        rule.onNodeWithText("申請中").assertIsDisplayed()
        rule.onNodeWithText("フォロー").assertIsDisplayed()
        rule.onNodeWithContentDescription("友達申請").assertIsDisplayed()
        // Tapping a name pushes that person's Profile onto the Nav passed to the row.
        rule.onNodeWithText("あさひ").performClick()
        assertEquals(Screen.Profile("a"), nav.stack.last())
    }

    @Test fun ridePanelForAWaitingPassenger() {
        // A ride offer hosted by a, in which the viewer me is APPROVED and x has only APPLIED.
        val rec = Recruitment("r1", Recruitment.Kind.OFFER_RIDE, Recruitment.TimeMode.NOW, LatLng(35.0, 139.0), 3, 1, 4_000_000_000,
            Recruitment.Visibility.ALL, false, Recruitment.Status.ACTIVE, "", a, 1, my = Recruitment.My.APPROVED,
            participants = listOf(Participant("me", "me", "自分", Participant.Status.APPROVED, 1), Participant("x", "x", "x", Participant.Status.APPLIED, 1)))
        // An approved passenger gets WAIT. The result is null when the second argument is true,
        // and also null when the kind is a gathering.
        assertEquals(RidePhase.WAIT, ridePhase(rec, false))
        assertNull(ridePhase(rec, true))
        assertNull(ridePhase(rec.copy(kind = Recruitment.Kind.GATHERING), false))
        // members lists the host a, then the approved me; the applicant x is left out.
        assertEquals(listOf("a", "me"), members(rec).map { it.id })
        var expanded = false
        val recruits = RecruitModel(Shared.account(rule.activity), MainScope(), rule.activity)
        show { RidePanel(recruits, friends, Nav(), rec, Payload("駅まで", Place("駅", 35.0, 139.0)), RidePhase.WAIT) { expanded = true } }
        rule.onNodeWithText("迎え待ち").assertIsDisplayed()
        rule.onNodeWithText("駅").assertIsDisplayed()
        // Clicking the node labelled 詳細 must invoke the panel's callback.
        rule.onNode(SemanticsMatcher("詳細") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "詳細" }).performClick()
        assertEquals(true, expanded)
    }

    @Test fun notifySettingsAndTotp() {
        show {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The quiet hours are given as minutes, 22 * 60 and 7 * 60, and the screen is
                // expected to show 7:00 for the latter.
                NotifySettings(friends, Settings(5.0, Settings.BaseMode.LAST, false, true, false, true, true, true, true, true, 22 * 60, 7 * 60))
                TotpBody(TotpSetup("ABCDEFGHIJKL", "otpauth://totp/Beacon:me?secret=ABCDEFGHIJKL"), "", {}, "違います")
            }
        }
        rule.onNodeWithText("7:00").assertExists()
        // Tapping 開始 must open a picker whose 決定 button is visible.
        rule.onNodeWithText("開始").performScrollTo().performClick()
        rule.onNodeWithText("決定").assertIsDisplayed()
        // The twelve-letter TOTP secret must be displayed in groups of four separated by spaces.
        rule.onNodeWithText("ABCD EFGH IJKL").assertExists()
    }
}
