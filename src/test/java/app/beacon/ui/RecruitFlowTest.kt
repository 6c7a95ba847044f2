/*
 * Flow tests for recruitments, run on the Screens base: each test starts with a fresh Host and
 * activity and signs a new user up through the screens. Other users act through their own Api or
 * RecruitModel, and results are checked both on screen and in the server store (recs, users,
 * notices). The tests cover drafting from a map long press, the host's approve, reject and
 * withdraw actions, the ride phases, joining and menus on someone else's post, invitations and the
 * calendar, notices, and official events on the map and in the near sheet.
 */
package app.beacon.ui

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.CalendarContract
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import app.beacon.ShareService
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.GroupCreate
import app.beacon.core.api.models.OfficialApply
import app.beacon.core.api.models.OfficialEventCreate
import app.beacon.core.api.models.Recruitment.My
import app.beacon.core.api.models.Recruitment.Status
import app.beacon.core.api.models.RecruitmentCreate
import com.mapbox.maps.MapView
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Map home, the near sheet, schedule, notices, creating, and a recruitment's detail with its menus and invitations. */
@RunWith(RobolectricTestRunner::class)
class RecruitFlowTest : Screens() {
    /**
     * Depth-first search of the view tree that returns the first MapView, or null when there is
     * none.
     */
    private fun View.map(): MapView? = this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.map() }
    /**
     * Matches button-role nodes whose click label is 開く; these are used to tap the map marker that
     * opens a detail screen.
     */
    private val pin = clickLabel("開く") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    /**
     * Throws if the store has no recruitment under id.
     */
    private fun rec(id: String) = store.recs[id]!!

    /**
     * Builds a long press by hand: ACTION_DOWN at the map's centre, one second of main-looper
     * time, then ACTION_UP with the same down time. This lets the long-press delay elapse between
     * the two events.
     */
    private fun longPressMap() {
        val map = rule.activity.window.decorView.map()!!
        val t = SystemClock.uptimeMillis()
        onUi { map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.width / 2f, map.height / 2f, 0)) }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        onUi { map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, map.width / 2f, map.height / 2f, 0)) }
    }

    @Test fun longPressDraftsANamedPlaceThatPublishesToTheMap() {
        val me = signUp()
        longPressMap()
        // The long press leads to a 募集 action that opens the new-recruitment form.
        click("募集"); wait("新しい募集")
        // Publishing stays disabled while the form is still empty.
        rule.onNodeWithContentDescription("公開").assertIsNotEnabled()
        type("タイトル", "ラーメン")
        // For the capacity asserted at the end to be 3, these four decrements must leave the count
        // at 1 before the two increments below.
        repeat(4) { click("減らす") }
        click("増やす"); click("増やす")
        // Each picker is closed with 決定 and awaited until that button is gone, so the next
        // picker's 決定 is not mixed up with the previous one's.
        click("時間帯"); click("開始"); click("次へ"); click("決定"); wait("決定", gone = true)
        click("終了"); click("決定"); wait("決定", gone = true)
        click("締切"); click("決定"); wait("決定", gone = true)
        // With no place chosen yet, this first 公開 is followed by the place search instead of a
        // publication.
        click("公開")
        type("検索", "東京"); click("東京駅")
        // Once the place name is cleared, the 決定 button must be disabled, so an empty name is not
        // accepted.
        rule.onNodeWithContentDescription("名前").performTextClearance()
        rule.onNode(hasText("決定") and hasClickAction()).assertIsNotEnabled()
        rule.onNodeWithContentDescription("名前").performTextInput("改札前")
        click("決定"); wait("改札前")
        // Publishing shows 0 of capacity 3 joined.
        click("公開"); wait("0 / 3"); wait("ラーメン")
        // single also checks that this user hosts exactly one recruitment.
        val rec = store.recs.values.single { it.host == me }
        assertEquals(3, rec.c.capacity)
        assertEquals(RecruitmentCreate.TimeMode.RANGE, rec.c.timeMode)
        // End must not precede start, and the deadline must still be in the future, in epoch
        // seconds.
        assertTrue(rec.c.endsAt!! >= rec.c.startsAt!! && rec.c.deadlineAt!! > System.currentTimeMillis() / 1000)
        // The chosen 東京駅 must put the grid latitude within 0.01 of 35.68.
        assertEquals(35.68, rec.c.grid.lat, 0.01)
        click("戻る"); wait("地図")
        click(pin)
        wait { nav.stack.lastOrNull() == Screen.Detail(rec.id) }
        back()
        // Grants location and feeds a fix at 35.70, 139.70; 現在地 must then push that latitude to
        // the user's record on the server.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.70; longitude = 139.70; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        click("現在地"); wait { store.users[me]!!.loc?.lat == 35.70 }
    }

    @Test fun hostApprovesRejectsRemovesAndWithdrawsFromTheSchedule() {
        val me = signUp()
        // Both others send a request that the app's user accepts, then the app's friends model is
        // refreshed.
        val b = Other("ばんり").befriend(me); val c = Other("ちなつ").befriend(me)
        val id = post(m.recruit, "カラオケ")
        // Both apply through the API, so the host sees two applicants.
        runBlocking { b.api.join(id); c.api.join(id) }
        click("予定"); wait("主催"); click("カラオケ")
        // Approving one of the four seats shows 1 / 4 and the 成立 state.
        clickIn("ばんり", "承認"); wait("1 / 4"); wait("成立")
        assertEquals(My.APPROVED, rec(id).parts[b.id]!!.my)
        clickIn("ちなつ", "断る"); wait("ちなつ", gone = true)
        // Removing the approved member brings the count back to 0 / 4, and the server stores
        // REJECTED for both the removed and the refused applicant.
        clickIn("ばんり", "外す"); wait("0 / 4")
        assertEquals(My.REJECTED, rec(id).parts[b.id]!!.my)
        assertEquals(My.REJECTED, rec(id).parts[c.id]!!.my)
        // settled waits both for the cancellation and for the models to be idle, so the 戻る tap is
        // not dropped.
        click("取り下げ"); settled { rec(id).status == Status.CANCELLED }
        click("戻る"); click("過去の募集"); wait("カラオケ")
    }

    @Test fun rideOfferStartsThePickupAndFinishes() {
        val me = signUp()
        val b = Other("ばんり").befriend(me)
        // ride = true also sets a destination in post, making this a ride offer.
        val id = post(m.recruit, "駅まで送ります", ride = true)
        runBlocking { b.api.join(id) }
        // Fine location is granted before the pickup starts.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click("近くの募集"); click("駅まで送ります")
        // Starting the pickup turns the recruitment ACTIVE and starts ShareService, which is taken
        // from the started-service queue.
        clickIn("ばんり", "承認"); click("迎えに出発"); wait("迎えに行く")
        assertEquals(Status.ACTIVE, rec(id).status)
        assertEquals(ShareService::class.java.name, shadowOf(rule.activity.application).nextStartedService.component!!.className)
        // Finishing sets DONE on the server.
        click("完了"); wait("着きました")
        assertEquals(Status.DONE, rec(id).status)
    }

    @Test fun friendsRecruitmentIsJoinedLeftAndItsMenuActs() {
        val me = signUp()
        // ちなつ becomes a friend of ばんり only, not of the app's user.
        val b = Other("ばんり").befriend(me); val c = Other("ちなつ")
        c.befriend(b.id, b)
        // Posted through ばんり's own model, so ばんり is the host and there is a single seat.
        val id = post(otherModel(b), "ランチ", capacity = 1)
        click("近くの募集"); click("ランチ")
        click("参加"); wait("参加をやめる")
        assertEquals(My.APPLIED, rec(id).parts[me]!!.my)
        click("参加をやめる"); wait("参加")
        assertEquals(My.LEFT, rec(id).parts[me]!!.my)
        // ちなつ takes the one seat and ばんり approves her, so the app's user's new application meets
        // the full message.
        runBlocking { c.api.join(id); b.api.approve(id, c.id, emptyList()) }
        click("参加"); wait("定員に達しています")
        click("その他"); click("ばんりのプロフィール")
        assertEquals(Screen.Profile(b.id), nav.stack.last())
        // Muting must add ばんり to the user's mutes on the server.
        back(); click("その他"); click("ばんりの募集の通知を停止"); wait { b.id in store.users[me]!!.mutes }
        click("その他"); click("この募集を通報")
        assertEquals(Screen.ReportPost(id), nav.stack.last())
    }

    @Test fun invitesFriendsAndOnePersonAndAddsToTheCalendar() {
        val me = signUp()
        val b = Other("ばんり").befriend(me); val c = Other("ちなつ").befriend(me)
        runBlocking { api.createGroup(GroupCreate("家族", listOf(b.id))) }
        // Starts 7200 s from now, so the calendar entry has a future start time.
        val id = post(m.recruit, "映画", startsAt = System.currentTimeMillis() / 1000 + 7200)
        onUi { nav.go(Screen.Detail(id)) }
        // The invite list shows friends; inviting ばんり records the app's user as his inviter.
        click("誘う"); wait("ちなつ"); clickIn("ばんり", "誘う"); wait("映画")
        assertEquals(me, rec(id).invitedBy[b.id])
        click("カレンダー")
        // The calendar button must have started an ACTION_INSERT intent carrying the title.
        val cal = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, cal.action); assertEquals("映画", cal.getStringExtra(CalendarContract.Events.TITLE))
        // The invite screen for ちなつ lists the user's recruitments, and inviting her to 映画 records
        // the inviter on the server.
        onUi { nav.go(Screen.Invite(c.id)) }
        clickIn("映画", "誘う"); settled { rec(id).invitedBy[c.id] == me }
        onUi { nav.go(Screen.Invite(c.id)) }
        // Starts a new draft aimed at ちなつ alone; after the 家族 group is added, the selection count
        // has to reach 2.
        click("ちなつだけに募集"); click("選んだ人 1")
        click("グループ"); click("家族"); click("選んだ人"); click("ばんり"); wait("選んだ人 2")
        type("タイトル", "ふたりだけ"); click("友達の友達")
        click("場所"); type("検索", "渋谷"); click("渋谷駅"); click("決定")
        click("公開"); wait { nav.stack.last() is Screen.Detail }
        // The new recruitment is taken as the store's last entry.
        val only = store.recs.values.last()
        assertEquals(RecruitmentCreate.Visibility.USERS, only.c.visibility)
        assertEquals(setOf(b.id, c.id), only.c.userIds!!.toSet())
        // The draft must be published as USERS visibility to exactly ばんり and ちなつ, with
        // friends-of-friends allowed.
        assertEquals(true, only.c.allowFof)
    }

    @Test fun noticesAreReadOnOpenAndOpenTheirTargets() {
        val me = signUp()
        val b = Other("ばんり").befriend(me); val c = Other("ちなつ")
        // ちなつ is left as a pending friend request so that a request notice exists.
        runBlocking { c.api.requestFriend(FriendRequest(me)) }
        val id = post(otherModel(b), "ランチ")
        // Matched by substring, because the tab's text holds more than 通知.
        rule.onNode(hasText("通知", substring = true) and hasClickAction()).performClick()
        // Opening the notices must mark every one of this user's notices as read.
        wait { store.notices.filter { it.uid == me }.all { it.read } }
        click("ばんりさんがランチを募集しています")
        assertEquals(Screen.Detail(id), nav.stack.last())
        // A friend-request notice must open the Requests screen.
        back(); click("ちなつさんから友達申請が届きました")
        assertEquals(Screen.Requests, nav.stack.last())
    }

    @Test fun officialEventsShowOnTheMapAndInTheNearSheet() {
        val me = signUp()
        val o = Other("公式")
        val now = System.currentTimeMillis() / 1000
        val e = runBlocking {
            o.api.applyOfficial(OfficialApply("org", "bio", "https://o.example", "o@o.example"))
            // The app's user follows the official through its API before the event exists.
            api.follow(o.id, true)
            // The event starts an hour from now and ends two hours from now.
            o.api.createOfficialEvent(OfficialEventCreate("花火大会", "河川敷", 35.69, 139.77, now + 3600, now + 7200)).id
        }
        // Refreshing lets the map and near sheet pick up the new event without waiting.
        onUi { m.friends.refresh() }
        click(pin)
        assertEquals(Screen.OfficialEvent(e), nav.stack.last())
        back(); click("近くの募集"); click("花火大会")
        assertEquals(Screen.OfficialEvent(e), nav.stack.last())
        assertTrue(store.users[me]!!.follows.containsKey(o.id))
    }
}
