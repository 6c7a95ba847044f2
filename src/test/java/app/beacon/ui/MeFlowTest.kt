/*
 * Covers the Me sheet and the screens behind it, as well as group chats, the welcome tour with the
 * waitlist, and account suspension. Tests sign up through the app, then act through the UI or
 * through the models on m. They confirm results by reading the test server's store: user records,
 * invites, devices, posts and chats. The same store is also written directly to add badges and
 * passkeys, limit seats, admit a waiting user, and suspend or lift an account, while Other and
 * device() give second accounts and devices to act from.
 */
package app.beacon.ui

import android.content.ClipboardManager
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.Shared
import app.beacon.errorText
import app.beacon.core.api.models.AvailabilityValue
import app.beacon.core.api.models.Badge
import app.beacon.core.api.models.OfficialApply
import app.beacon.core.api.models.Suspension
import beacon.server.Passkey
import beacon.server.base32
import beacon.server.totp
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Me sheet and what it leads to (profile, badges, invites, settings, second step, passkeys, QR); safety, group chats, welcome, waitlist, suspension. */
@RunWith(RobolectricTestRunner::class)
class MeFlowTest : Screens() {
    /**
     * Reads the server's record each time it is called, so every check sees current values.
     */
    private fun user(id: String) = store.users[id]!!
    /**
     * Whole seconds since the epoch, the same unit as the availability's until field.
     */
    private fun now() = System.currentTimeMillis() / 1000
    private fun me(menu: String) { click("自分"); click(menu) }
    /**
     * The next started activity is a chooser; its EXTRA_INTENT wraps the send intent whose
     * EXTRA_TEXT is the shared text. Reading it takes that activity off Robolectric's list.
     */
    private fun shared() = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)

    @Test fun meSheetSetsStatusAndUntil() {
        val me = signUp()
        click("自分"); click("ひま")
        settled { user(me).avail?.status == AvailabilityValue.Status.FREE }
        // 1時間 sets until about an hour ahead; the range 3500..3700 s allows 100 s either side of
        // 3600.
        click("1時間"); settled { user(me).avail!!.until!! in now() + 3500..now() + 3700 }
        // Accepting the time picker as it stands must give an exact hour, so until divides evenly
        // by 3600.
        click("時刻を選ぶ"); click("OK"); settled { user(me).avail!!.until!! % 3600 == 0L }
        // Tapping ひま a second time clears the status.
        click("ひま"); settled { user(me).avail?.status == null }
    }

    @Test fun profileEditRejectsABadHandleThenSavesPhotosAndBadges() {
        val me = signUp()
        // Four SPECIAL badges are placed on the server record directly.
        user(me).badges = listOf("早起き", "幹事", "常連", "旅人").map { Badge(it, Badge.Kind.SPECIAL, it, "star", "blue") }
        me("プロフィールを編集")
        click("称号")
        // The Checkbox role matcher picks the checkbox inside each badge's row.
        for (b in listOf("早起き", "幹事", "常連", "旅人")) clickIn(b, SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))
        // The counter reads 3 / 3 after four ticks, so at most three are shown. After saving, the
        // edit screen is still on top with the same count.
        wait("3 / 3"); click("保存"); wait { nav.stack.last() == Screen.ProfileEdit }; wait("3 / 3")
        // The first three badges get shownOrder 1, 2 and 3; the fourth stays null.
        assertEquals(listOf(1, 2, 3, null), user(me).badges.map { it.shownOrder })
        click("写真を変える"); pickPhoto(); click("完了"); settled { user(me).avatarV != null }
        click("バナーを変える"); pickPhoto(); click("完了"); settled { user(me).bannerV != null }
        click("バナーを変える"); click("バナーを消す"); settled { user(me).bannerV == null }
        rule.onNodeWithContentDescription("@ID").performTextClearance()
        // A handle containing "-" disables the save button.
        type("@ID", "a-b"); rule.onNode(hasText("保存") and hasClickAction()).assertIsNotEnabled()
        rule.onNodeWithContentDescription("@ID").performTextClearance()
        type("@ID", "haruka_2"); rule.onNodeWithContentDescription("表示名").performTextClearance(); type("表示名", "はるかさん"); type("ひとこと", "よろしく")
        // A valid save leaves the edit screen and returns to the map.
        click("保存"); wait("地図")
        assertEquals(listOf("haruka_2", "はるかさん", "よろしく"), user(me).let { listOf(it.handle, it.name, it.bio) })
    }

    @Test fun officialEditsItsBioAndPostsAndReadsAnotherOfficial() {
        val me = signUp()
        val o = Other("公式さん")
        runBlocking {
            // Both accounts apply to be official.
            for (a in listOf(api, o.api)) a.applyOfficial(OfficialApply("org", "bio", "https://o.example", "o@o.example"))
            o.api.createOfficialPost("営業時間のお知らせ", null); api.follow(o.id, true)
        }
        // The official flag appears only after the friends model refreshes.
        onUi { m.friends.refresh() }; wait { m.friends.official }
        me("設定"); click("プロフィール")
        // Save stays disabled until a field has changed.
        rule.onNode(hasText("保存") and hasClickAction()).assertIsNotEnabled()
        type("ひとこと", "公式です"); click("保存"); wait { nav.stack.last() == Screen.Settings }
        assertEquals("公式です", user(me).bio)
        onUi { nav.go(Screen.OfficialPosts(me)) }
        type("メッセージ", "開店しました"); click("写真"); pickPhoto(); click("送信")
        // Waits until the post with an image is stored and the model is idle; the attachment label
        // 写真 1枚 then leaves the composer.
        wait { store.posts.values.any { it.body == "開店しました" && it.image != null } && !m.officialPost.busy }; wait("写真 1枚", gone = true)
        rule.onNode(hasText("開店しました")).performTouchInput { longClick() }
        // A long press followed by confirming 消す removes the post from the store.
        confirm("消す"); wait { store.posts.values.none { it.body == "開店しました" } && !m.officialPost.busy }
        onUi { nav.go(Screen.OfficialPosts(o.id)) }; wait("営業時間のお知らせ"); wait("公式さん")
        // From another official's posts, プロフィール opens that account's profile.
        click("プロフィール"); assertEquals(Screen.Profile(o.id), nav.stack.last())
    }

    @Test fun invitesAreIssuedUpToTheLimitSharedRevokedAndUsedAtSignUp() {
        val me = signUp()
        me("招待")
        // Three issues, each settled before the next. The button is then disabled, so three is the
        // limit here.
        repeat(3) { click("招待を発行"); settled { true } }
        // Issuing opens a share sheet whose text is an invite link.
        assertTrue(shared()!!.startsWith("https://qr-invite.example/s/"))
        rule.onNode(hasText("招待を発行") and hasClickAction()).assertIsNotEnabled()
        rule.onAllNodes(named("取り消し") and hasClickAction()).onFirst().performClick()
        // Revoking one leaves two invites owned by me, and the issue button is enabled again.
        settled { store.signupInvites.values.count { it.owner == me } == 2 }
        rule.onNode(hasText("招待を発行") and hasClickAction()).assertIsEnabled()
        // Clearing the list makes the next shared() read the share from 共有, not one left over from
        // issuing.
        shadowOf(rule.activity).clearNextStartedActivities()
        rule.onAllNodes(named("共有") and hasClickAction()).onFirst().performClick()
        val link = shared()!!
        assertTrue(link.contains(store.signupInvites.values.first { it.owner == me }.code))
        click("戻る"); me("設定"); click("アカウント"); click("ログアウト")
        val h = handle()
        // The code zzzz-zzzz is rejected with the invalid_invite error text.
        click("はじめる"); type("ID", h); type("名前", h); type("パスワード", "pw-$h-long"); type("招待コード", "zzzz-zzzz")
        click("アカウントを作る"); wait(errorText("invalid_invite"))
        // The whole shared link is accepted in the invite code field.
        rule.onNodeWithContentDescription("招待コード").performTextClearance(); type("招待コード", link)
        click("アカウントを作る"); wait("キーをコピー")
        // Exactly one of me's invites is marked used, and it was used by the new account.
        assertEquals(store.byHandle(h)!!.id, store.signupInvites.values.single { it.owner == me && it.usedBy != null }.usedBy!!.id)
    }

    @Test fun settingsApproveAndRevokeADeviceSwitchNoticesAndPrivacyUnblockAndAbout() {
        val me = signUp()
        val h = user(me).handle
        val tablet = device("タブレット")
        val b = Other("ばんり").befriend(me)
        val rec = post(m.recruit, "花火")
        var dm = ""
        onUi { m.dm.start(b.id) { dm = it } }; wait { dm.isNotEmpty() }
        // The tablet logs in as the same account, which leaves a device waiting for approval.
        runBlocking { tablet.login(h, "pass-$h") }
        me("設定"); click("端末"); wait("承認待ち"); click("承認する"); wait("承認待ち", gone = true)
        onUi { m.recruit.open(rec); m.dm.open(dm) }
        // Waits until the recruitment's content and the DM's keys at the current version keys.v
        // both hold an entry for the tablet's deviceId.
        wait { store.recs[rec]!!.content.containsKey(tablet.deviceId) && store.dms[dm]!!.keys.let { it.m[it.v]!! }.containsKey(tablet.deviceId) }
        // Models built on the tablet's account let the test decrypt as the tablet would.
        val (tr, tf) = MainScope().let { RecruitModel(tablet, it, rule.activity) to FriendsModel(tablet, it, rule.activity) }
        // Refreshing the tablet's friends model is followed by waiting for its publicKey.
        onUi { tf.refresh() }; wait { tablet.publicKey != null }
        runBlocking {
            // The tablet decrypts the recruitment's title and opens the DM's sealed key.
            assertEquals("花火", tr.payload(tablet.api.recruitment(rec))!!.title)
            assertNotNull(tablet.openKey(tablet.api.dm(dm).conversationKey!!.sealedKey))
            // Blocking b gives the privacy block list an entry to remove later.
            api.block(b.id)
        }
        // 外す removes the tablet's device from the server.
        click("外す"); settled { store.devs.values.none { it.uid == me && it.r.deviceName == "タブレット" } }
        // Settings values are compared as strings, so the check is against "false".
        click("戻る"); click("通知"); click("集まりの募集"); settled { user(me).settings["notifyGathering"].toString() == "false" }
        // Turning on 通知を止める shows a time of 22:00.
        click("通知を止める"); wait("22:00")
        click("戻る"); click("プライバシー"); click("おすすめに表示")
        settled { user(me).settings["suggestable"].toString() == "false" }
        click("戻る"); click("ブロック"); click("解除"); settled { user(me).blocks.isEmpty() }
        click("戻る"); click("このアプリについて"); click("Signal Foundation への寄付")
        // The donation entry starts an activity whose data string is the expected link.
        assertEquals("https://signal.org/donate/", shadowOf(rule.activity).nextStartedActivity.dataString)
    }

    @Test fun totpSetupRejectsAWrongCodeThenEnables() {
        val me = signUp()
        me("設定"); click("アカウント"); click("認証アプリ")
        // Waits until the screen shows the pending TOTP secret in base32, split into groups of
        // four separated by spaces.
        wait { user(me).totpNew?.let { has(base32(it).chunked(4).joinToString(" ")) } == true }
        // The correct code for the current 30-second step, now() / 30.
        val good = totp(user(me).totpNew!!, now() / 30)
        // Adding 1 modulo 1,000,000 and padding to six digits always gives a different code; for
        // example 999999 becomes 000000.
        type("確認コード", ((good.toInt() + 1) % 1_000_000).toString().padStart(6, '0')); click("確認"); wait("コードが違います")
        rule.onNodeWithContentDescription("確認コード").performTextClearance()
        type("確認コード", good); click("確認"); wait("回復コード")
        // The screen must show the first recovery code from the server record.
        val code = user(me).recovery.first()!!
        wait(code); wait("コピー")
        // After 控えた, the account shows 登録済み and the server holds a TOTP secret.
        click("控えた"); wait("登録済み")
        assertNotNull(user(me).totp)
        val fresh = device("新しい電話")
        // A new device logs in with the password, then recovers with the code.
        runBlocking { fresh.login(user(me).handle, "pass-${user(me).handle}"); fresh.recover(code) }
        // The recovered device ends up with the same public key bytes as the app's account.
        assertArrayEquals(Shared.account(rule.activity).publicKey, fresh.publicKey)
    }

    @Test fun passkeysAreListedAndRemoved() {
        val me = signUp()
        // A passkey is put into the store directly, owned by me.
        store.passkeys["pk-1"] = Passkey("pk-1", me, now(), "Pixel 9")
        me("設定"); click("アカウント"); click("パスキー"); wait("Pixel 9")
        click("消す"); confirm("消す"); wait("Pixel 9", gone = true)
        assertFalse(store.passkeys.containsKey("pk-1"))
    }

    @Test fun myQrIsSharedCopiedAndSaved() {
        val me = signUp()
        me("QRコード"); wait("QRコード")
        // The expected link is built from the key of the single invite whose first element is me.
        val url = store.invites.entries.single { it.value.first == me }.let { "https://qr-invite.example/i/${it.key}" }
        click("共有"); assertEquals(url, shared())
        click("リンク"); rule.waitForIdle()
        // The リンク button puts that same link in the clipboard's first item.
        assertEquals(url, rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click("保存"); rule.waitForIdle()
        // 保存 inserts an image row named beacon-qr.png through the content resolver.
        assertTrue(shadowOf(rule.activity.contentResolver).insertStatements.any {
            it.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME) == "beacon-qr.png"
        })
        // スキャン asks for the camera permission.
        click("スキャン"); wait("カメラを許可")
    }

    @Test fun safetyNumbersAreMarkedVerified() {
        val me = signUp()
        val b = Other("ばんり").befriend(me)
        onUi { nav.go(Screen.Safety(b.id)) }
        wait("未確認"); click("確認完了"); wait("確認済み")
        // QRで確認 pushes Screen.Qr(true).
        click("QRで確認"); assertEquals(Screen.Qr(true), nav.stack.last())
    }

    @Test fun groupChatIsCreatedGrownTrimmedAndLeft() {
        val me = signUp()
        val b = Other("ばんり").befriend(me); val c = Other("ちなつ").befriend(me)
        onUi { nav.go(Screen.GroupChatCreate) }
        // Save stays disabled until a name is typed.
        rule.onNode(hasText("保存") and hasClickAction()).assertIsNotEnabled()
        type("名前", "旅行"); click("ばんり"); click("保存"); wait { nav.stack.last() is Screen.GroupChat }; wait("旅行")
        val g = store.gcs.values.single { me in it.members }
        type("メッセージ", "こんにちは"); click("送信"); wait { g.msgs.isNotEmpty() }
        click("メンバー"); wait("メンバー 2"); click("追加"); click("ちなつ"); wait("メンバー 3")
        // Members are stored in the order me, b, c.
        assertEquals(listOf(me, b.id, c.id), g.members.toList())
        // clickIn presses 外す inside ちなつ's row, and the confirm dialog removes her.
        clickIn("ちなつ", "外す"); confirm("外す"); wait("メンバー 2")
        click("抜ける"); confirm("抜ける"); wait("地図")
        // After ちなつ is removed and the app's account leaves, only b remains.
        assertEquals(listOf(b.id), g.members.toList())
    }

    @Test fun aGroupChatOpenedWhileAnotherStillRekeysIsTheOneShownAndLive() {
        val me = signUp()
        val b = Other("ばんり").befriend(me); val c = Other("ちなつ").befriend(me)
        val gc = m.groupChat
        // Each create waits for its id and for busy to clear, so the second create starts after
        // the first has finished.
        fun create(name: String): String { var id = ""; onUi { gc.create(name, listOf(b.id, c.id)) { id = it } }; wait { id != "" && !gc.busy }; return id }
        val (first, second) = create("旅行") to create("読書")
        // ちなつ leaves the first chat, so it opens only after a rekey; the second is opened meanwhile
        runBlocking { c.api.removeGroupChatMember(first, c.id) }
        var jobs = emptyList<Job>()
        // Both opens are started together on the UI thread, first and then second, and their jobs
        // are kept so the test can wait for both.
        onUi { jobs = listOf(gc.open(first), gc.open(second)) }
        wait { jobs.all { it.isCompleted } }
        // The later open wins: current and room both point at the second chat, and the room id is
        // "gc:" plus its id.
        assertEquals(second to "gc:$second", gc.current?.id to gc.room?.recId)
    }

    @Test fun welcomeTourTurnsItsPagesAndTheWaitlistLetsIn() {
        wait("気軽に集まろう。")
        // Moving the test clock on 6 s turns the tour to its next page.
        rule.mainClock.advanceTimeBy(6_000)
        wait("ひまな友達から\n先に届く")
        // Sets seats to the number of accounts not on the waitlist; the sign-up below then shows
        // 登録待ち.
        store.seats = store.users.size - store.waiting.size
        // The finally resets seats to Int.MAX_VALUE even if a step fails.
        try {
            val h = handle()
            click("はじめる"); type("ID", h); type("名前", h); type("パスワード", "pw-$h-long")
            click("アカウントを作る"); wait("キーをコピー"); click("あとで"); wait("登録待ち"); wait("番目")
            val me = store.byHandle(h)!!.id
            // Waits until the new account's device is approved and has a push value before
            // admitting it.
            wait { store.devs.values.any { it.uid == me && it.approved && it.push != null } }
            store.admit(me)
            rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
            // After admission, the activity is taken back through STARTED to RESUMED; 開始 then
            // leads to the map.
            rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
            click("開始"); wait("地図")
            assertFalse(me in store.waiting)
            val rec = post(m.recruit, "花火")
            // A recruitment posted after admission decrypts back to its title.
            assertEquals("花火", m.recruit.payload(runBlocking { api.recruitment(rec) })!!.title)
            // After recreation the activity still opens on the map.
            rule.activityRule.scenario.recreate(); wait("地図")
        } finally { store.seats = Int.MAX_VALUE }
    }

    @Test fun aSuspendedAccountSeesItsSuspensionAppealsOnceLogsOutAndIsBackHomeWhenLifted() {
        val me = signUp(); val h = user(me).handle
        // Recreating the activity after store.suspend makes the app load the suspension.
        store.suspend(me); rule.activityRule.scenario.recreate()
        // at() formats a timestamp as day followed by time, matching the text on the screen.
        val s = user(me).susp; fun at(t: Long?) = "${day(t!!)} ${timeText(t)}"
        val body = "${at(s.startedAt)}から停止しています。\n${at(s.appealUntil)}まで申し立てできます。"; wait(body)
        // A whitespace-only appeal keeps the 申し立てる button disabled.
        type("申し立て", "  "); rule.onNode(hasText("申し立てる") and hasClickAction()).assertIsNotEnabled()
        type("申し立て", "誤解です"); click("申し立てる"); wait { user(me).appeal == "誤解です" }
        // After the appeal, its time is added as a new line under the existing body.
        assertEquals(Suspension.Status.APPEALED, user(me).susp.status); wait(body + "\n${at(user(me).susp.appealedAt)}に申し立てを受け付けました。")
        // A second appeal fails with the cannot_appeal error text.
        click("申し立てる"); wait(errorText("cannot_appeal"))
        click("ログアウト"); wait("はじめる")
        // Logging back in lands on the suspension screen again.
        click("ログイン"); type("ID", h); type("パスワード", "pass-$h"); click("ログイン"); wait("アカウントの停止")
        // After store.lift and recreation, the account is back on the map.
        store.lift(me); rule.activityRule.scenario.recreate(); wait("地図")
    }
}
