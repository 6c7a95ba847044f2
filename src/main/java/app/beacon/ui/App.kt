/*
 * Roots the signed-in UI and routes between screens. [Models] builds each screen model once over
 * one account, scope and context. [App] reads the login model's stage to choose sign-in, the
 * waitlist, the suspension page, recovery codes or the main UI. In the main UI the [Nav] stack
 * decides what is drawn: an empty stack shows [Home] with its bottom tabs, otherwise [Destination]
 * draws the top entry, and back pops it. Push and banner targets reach the same stack through
 * [Nav.open].
 */
package app.beacon.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.beacon.DmModel
import app.beacon.FriendsModel
import app.beacon.GroupChatModel
import app.beacon.LoginModel
import app.beacon.OfficialPostModel
import app.beacon.RecruitModel
import app.beacon.core.Account
import app.beacon.core.api.models.Stage
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import kotlinx.coroutines.CoroutineScope

/** The models the screens share, all over one account. */
class Models(account: Account, scope: CoroutineScope, context: Context) {
    /**
     * Each model is built once, in this order, when [Models] is constructed, and all of them share
     * the same scope and context.
     */
    val login = LoginModel(account, scope, context)
    val recruit = RecruitModel(account, scope, context)
    val dm = DmModel(account, scope, context)
    val groupChat = GroupChatModel(account, scope, context)
    val officialPost = OfficialPostModel(account, scope, context)

    /** Replaced on sign-out, so read it through the login model. */
    val friends: FriendsModel get() = login.friends
}

/** Opens the screen that a push or banner target names (see PushService). */
fun Nav.open(target: String) {
    // id is the text after the first colon, so "dm:42" opens DmChat("42"). "requests" has no
    // colon, so id is then the whole string and goes unused. A target with no known prefix opens
    // nothing.
    val id = target.substringAfter(':')
    when {
        target == "requests" -> go(Screen.Requests)
        target.startsWith("rec:") -> go(Screen.Detail(id))
        target.startsWith("chat:") -> go(Screen.Chat(id))
        target.startsWith("dm:") -> go(Screen.DmChat(id))
        target.startsWith("gc:") -> go(Screen.GroupChat(id))
        target.startsWith("op:") -> go(Screen.OfficialPosts(id))
        target.startsWith("official:") -> go(Screen.OfficialEvent(id))
        target.startsWith("user:") -> go(Screen.Profile(id))
    }
}

/** The app root: sign-in while signed out, the waitlist while waiting, the suspension while suspended, else home and the screen stack. */
@Composable
fun App(m: Models, nav: Nav) {
    val login = m.login
    // Signing out leaves nothing of the last session's screens behind.
    LaunchedEffect(login.state) { if (login.state == null) nav.stack.clear() }
    // Signed out and both TOTP stages share the sign-in screens; every other stage reaches the
    // main UI unless recovery codes are pending.
    when (login.state) {
        null, Stage.TOTP_SETUP, Stage.TOTP -> LoginScreens(login)
        Stage.WAITLISTED -> WaitlistFlow(login)
        Stage.SUSPENDED -> SuspendedPage(login)
        else -> if (login.recoveryCodes != null) RecoveryCodes(login) else {
            // Enabled only while a screen is stacked, so back on Home falls through to the system.
            BackHandler(nav.stack.isNotEmpty()) { nav.back() }
            val top = nav.stack.lastOrNull()
            // The tab is kept out here, so coming back from a screen returns to the same tab.
            val tab = rememberSaveable { mutableStateOf(Tab.MAP) }
            if (top == null) Home(m, nav, tab) else Destination(m, nav, top)
            // Banner taps route through the same target strings as pushes.
            InAppBanner(nav::open)
            // Keyed on the friends model, so the replacement made on sign-out checks again.
            LaunchedEffect(m.friends) { m.friends.checkUpdateQuietly() }
            UpdatePrompt(m.friends)
        }
    }
}

/** 新しい版の知らせ: 更新 / あとで。入れているあいだは進み具合、入れられなければその旨を出す。 */
@Composable
private fun UpdatePrompt(f: FriendsModel) {
    // Without a pending update there is no dialog; clearing [FriendsModel.update] hides it.
    val v = f.update ?: return
    val s = ComposableSingletons
    // While an install runs, both buttons are disabled and an outside tap does nothing, so the
    // dialog stays until the install ends.
    AlertDialog(
        onDismissRequest = { if (!f.updating) f.update = null },
        confirmButton = { TextButton({ f.install(v) }, enabled = !f.updating, content = if (f.updating) s.emptyConfirmText else s.confirmText) },
        dismissButton = { TextButton({ f.update = null }, enabled = !f.updating, content = if (f.updating) s.emptyDismissText else s.dismissText) },
        title = s.updateTitle,
        text = if (f.updating) s.updateProgress else if (f.updateFailed) s.failedText else s.emptyText,
    )
}

@Composable
private fun Home(m: Models, nav: Nav, current: MutableState<Tab>) {
    val r = m.recruit
    val f = m.friends
    var tab by current
    // Whether the account sheet is open; the value survives recreation.
    var me by rememberSaveable { mutableStateOf(false) }
    // Runs when Home first appears and again when the friends model is replaced: friends first,
    // then recruits, then the location.
    LaunchedEffect(f) {
        f.refresh()
        r.refresh()
        r.locate()
    }
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Beacon.colors.surface) {
                for ((t, icon, label) in listOf(
                    Triple(Tab.MAP, BeaconIcons.beacon, "地図"),
                    Triple(Tab.SCHEDULE, BeaconIcons.calendar, "予定"),
                    Triple(Tab.FRIENDS, BeaconIcons.friends, "友達"),
                    Triple(Tab.NOTICES, BeaconIcons.bell, "通知"),
                )) {
                    // The notices label carries the unread count, so 3 unread shows "通知 3"; with
                    // none it is the bare label.
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(icon, null) },
                        label = { Text(if (t == Tab.NOTICES && r.unread > 0) "$label ${r.unread}" else label) },
                    )
                }
            }
        },
    ) { inner ->
        Box(Modifier.fillMaxSize()) {
            when (tab) {
                Tab.MAP -> {
                    // create starts a draft at the given point before pushing Create, so that
                    // screen opens with the draft.
                    BeaconMap(
                        r,
                        avatar = { f.avatar(it.id, it.avatar) },
                        // Lifts the locate button and map marks above the near sheet's header.
                        bottomPadding = PaddingValues(bottom = inner.calculateBottomPadding() + 56.dp + Space.s2),
                        officials = f.officialEvents,
                        openOfficial = { nav.go(Screen.OfficialEvent(it)) },
                        create = { lat, lng -> r.newDraftAt(lat, lng); nav.go(Screen.Create) },
                        open = { nav.go(Screen.Detail(it)) },
                    )
                    // Padded by the Scaffold's insets so the sheet sits above the bottom bar.
                    NearSheet(r, f, nav, Modifier.align(Alignment.BottomCenter).padding(inner))
                }
                Tab.SCHEDULE -> ScheduleScreen(r, f, nav, inner)
                Tab.FRIENDS -> FriendsScreen(f, nav, inner)
                Tab.NOTICES -> NotificationsScreen(r, f, nav, inner)
            }
            // The account button floats over every tab. With no profile loaded it shows an empty
            // name and no image.
            val mine = f.me
            Box(
                Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(Space.s4)
                    .clip(CircleShape).clickable(onClickLabel = "自分") { me = true }.semantics { contentDescription = "自分" },
            ) { Avatar(mine?.displayName ?: "", mine?.let { f.avatar(it.id, it.avatarUrl) }, 40.dp) }
        }
    }
    // Drawn after the Scaffold; its dismiss callback clears [me].
    if (me) MeSheet(f, nav) { me = false }
}

/** The screen of each destination that has one. */
@Composable
private fun Destination(m: Models, nav: Nav, s: Screen) {
    // Each screen gets only the models it needs; friends is read through [Models.friends] on each
    // composition.
    val r = m.recruit
    val f = m.friends
    val gc = m.groupChat
    Box(Modifier.fillMaxSize().background(Beacon.colors.surface)) {
        // Screen values not matched below draw only the surface background.
        when (s) {
            is Screen.Detail -> DetailScreen(r, f, nav, s.id)
            Screen.Create -> CreateScreen(r, f, nav)
            is Screen.PickPlace -> PickPlaceScreen(r, nav, s.dest)
            is Screen.Invite -> InviteScreen(r, f, nav, s.userId)
            is Screen.InviteFriends -> InviteFriendsScreen(r, f, nav, s.recId)
            // Official accounts get their own profile editor.
            Screen.ProfileEdit -> if (f.official) OfficialProfileEditScreen(f, nav) else ProfileEditScreen(f, nav)
            Screen.Settings -> SettingsScreen(nav, f.official)
            is Screen.SettingsDetail -> SettingsDetailScreen(m.login, nav, s.kind)
            Screen.Badges -> BadgesScreen(f, nav)
            Screen.Invites -> InvitesScreen(f, nav)
            Screen.Passkeys -> PasskeyScreen(f, nav)
            // Codes from setup go to the login model, and [App] then shows them in place of the
            // main UI.
            Screen.TotpSetup -> TotpSetupScreen(f, nav) { m.login.recoveryCodes = it }
            is Screen.Qr -> QrScreen(f, nav, s.scan)
            is Screen.Safety -> SafetyScreen(f, nav, s.id)
            Screen.GroupChatCreate -> GroupChatCreateScreen(gc, f, nav)
            is Screen.GroupChat -> GroupChatScreen(gc, f, nav, s.id)
            is Screen.GroupChatInfo -> GroupChatInfoScreen(gc, f, nav, s.id)
            is Screen.GroupChatAdd -> GroupChatAddScreen(gc, f, nav, s.id)
            is Screen.OfficialPosts -> OfficialPostsScreen(m.officialPost, f, nav, s.id, s.id == f.me?.id)
            is Screen.Chat -> ChatScreen(r, f, nav, s.recId)
            is Screen.DmChat -> DmChatScreen(m.dm, f, nav, s.id)
            // The message list merges DMs, group chats and official post rooms, so it takes all
            // three models.
            Screen.Dms -> DmsScreen(m.dm, gc, m.officialPost, f, nav)
            is Screen.ReportMessages -> ReportMessagesScreen(f, nav, s.room, s.uid, s.names)
            is Screen.ReportPost -> ReportPostScreen(r, f, nav, s.recId)
            Screen.ReportReason -> ReportReasonScreen(f, r, nav)
            is Screen.ReportDone -> ReportDoneScreen(f, nav, s.userId, s.name)
            is Screen.ReportResult -> ReportResultScreen(nav, s.done, s.what, s.at)
            Screen.Officials -> OfficialsScreen(f, nav)
            is Screen.OfficialEvent -> OfficialEventScreen(f, nav, s.id)
            Screen.OfficialCreate -> OfficialCreateScreen(r, f, nav)
            is Screen.CheckIn -> CheckInScreen(r, f, nav, s.id)
            is Screen.Venue -> VenueScreen(f, nav, s.id)
            Screen.Requests -> RequestsScreen(f, nav)
            is Screen.Profile -> ProfileScreen(f, m.dm, nav, s.id)
            Screen.Groups -> GroupsScreen(f, nav)
            is Screen.GroupEdit -> GroupEditScreen(f, nav, s.id)
            Screen.CarEdit -> CarEditScreen(f, nav)
            else -> Unit
        }
    }
}
