/*
 * Compose screens for signup invites, the waitlist and a suspended account, each drawn from state
 * held on a FriendsModel or LoginModel. Each screen starts a load on its model in a LaunchedEffect
 * and then reads the model's fields, so what is drawn follows whatever that load writes back. The
 * waitlist also reloads on every resume and whenever Shared.banner changes. InvitesScreen and
 * InviteRow both read signupInvites, and InviteRow draws nothing until it is non-null. Notice
 * dates combine day with timeText on epoch seconds.
 */
package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect

import app.beacon.FriendsModel
import app.beacon.LoginModel
import app.beacon.PushService
import app.beacon.Shared
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Month and day without zero padding and without a year, so the fifth of March formats as 3/5.
 */
private val monthDay = DateTimeFormatter.ofPattern("M/d")

/**
 * Takes epoch seconds, not milliseconds, and formats in the device's default zone, so one instant
 * can show a different day on devices set to different zones.
 */
internal fun day(epoch: Long) =
    monthDay.format(Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault()))

/**
 * Splits after the first four characters, so ABCD1234 becomes ABCD-1234; a code of four or fewer
 * characters still gets the hyphen, so AB becomes AB-.
 */
fun inviteCode(code: String): String = code.take(4) + "-" + code.drop(4)

// 招待発行。残りの人数を中央に大きく出し、タイルで発行・使用の状況を示す。
@Composable
fun InvitesScreen(m: FriendsModel, nav: Nav) {
    val colors = Beacon.colors
    val ctx = LocalContext.current
    // Keyed on Unit, so the load runs once when the screen enters composition, not on each
    // recomposition. Until it finishes si is null: no count or label is shown, the list is empty
    // and the button stays disabled.
    LaunchedEffect(Unit) { m.loadSignupInvites() }
    val si = m.signupInvites
    Column(Modifier
        .fillMaxSize()
        .background(colors.surface)
        .systemBarsPadding()) {
        TopBar("招待", { nav.back() })
        // weight(1f) gives the list only the height left after the top bar and the bottom column,
        // which keeps the issue button pinned at the bottom.
        LazyColumn(modifier = Modifier.weight(1f)) {
            if (si != null) {
                // used counts only invites with usedBy set, while issued counts every invite, so
                // used can never exceed issued.
                item { Remaining(left = si.remaining, used = si.invites.count { it.usedBy != null }, issued = si.invites.size) }
            }
            val invites = si?.invites
            if (!invites.isNullOrEmpty()) {
                item { SectionLabel("発行した招待") }
            }
            val list = invites ?: emptyList()
            // Rows are keyed by invite code so they keep their identity when the list changes;
            // LazyColumn throws if two invites share a code.
            items(list.size, key = { list[it].code }) { i ->
                InviteItemContent(list[i], ctx, m)
                // The divider goes only between rows, so the last invite has none.
                if (i < list.size - 1) HorizontalDivider(color = Beacon.colors.outline.copy(alpha = 0.5f))
            }
        }
        Column(
            Modifier
                .padding(start = Space.S6, end = Space.S6, bottom = Space.S8),
        ) {
            ErrorLine(m.error)
            // remaining falls back to 0 while invites are unloaded, which keeps the button
            // disabled. The callback's result is passed to shareText with the current context.
            PrimaryButton(
                icon = BeaconIcons.plus,
                label = "招待を発行",
                enabled = (si?.remaining ?: 0) > 0,
                busy = m.busy,
                onClick = {
                    m.createSignupInvite { shareText(ctx, it) }
                },
            )
        }
    }
}

@Composable
private fun Remaining(left: Int, used: Int, issued: Int) {
    val colors = Beacon.colors
    // Tiles cover both remaining and issued slots: with left = 2 and issued = 3 there are 5 tiles.
    val total = left + issued
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = Space.S4, bottom = Space.S2),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(Space.S1), verticalAlignment = Alignment.Bottom) {
            Text("あと", color = colors.ink, style = MaterialTheme.typography.titleLarge)
            Text(
                "$left", color = colors.primary,
                style = MaterialTheme.typography.displayLarge.copy(
                    fontWeight = FontWeight.Bold, lineHeight = 64.sp,
                ),
            )
            Text("人", color = colors.ink, style = MaterialTheme.typography.titleLarge)
        }
        // 招待枠のタイル: 使用済み、発行済みで未使用、未発行を色で分ける。
        Row(
            Modifier.semantics { contentDescription = "${total}人のうち${issued}人分を使用" },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (i in 0 until total) {
                // The order of checks matters. With used = 1, issued = 3 and total = 5, tile 0 is
                // primary, tiles 1 and 2 are beacon, and tiles 3 and 4 are outline.
                val color = when {
                    i < used -> colors.primary
                    i < issued -> colors.beacon
                    else -> colors.outline
                }
                Box(
                    Modifier
                        .width(40.dp)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(color),
                )
            }
        }
    }
}

/**
 * An empty 40 dp circle drawn only as an outline, with no content inside.
 */
@Composable
internal fun Pending() {
    Box(Modifier
        .size(40.dp)
        .border(2.dp, Beacon.colors.outlineStrong, CircleShape))
}

// ─── 招待 ───

// 招待画面への入口。残りの招待数を添えて表示する。card ならカード、そうでなければメニュー行。
@Composable
fun InviteRow(m: FriendsModel, label: String, card: Boolean, onClick: () -> Unit) {
    val colors = Beacon.colors
    // Triggers the same load as InvitesScreen, once each time the row enters composition.
    LaunchedEffect(Unit) { m.loadSignupInvites() }
    // Returns before drawing anything while signupInvites is null, so the entry is absent until
    // the first load fills it.
    val left = (m.signupInvites ?: return).remaining
    if (card) {
        Box(
            Modifier
                .padding(start = Space.S4, end = Space.S4, bottom = 12.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(colors.surfaceContainer),
        ) {
            ListRow(
                title = label,
                height = 64.dp,
                onClick = onClick,
                leading = {
                    IconTile(
                        icon = BeaconIcons.mail,
                        tint = colors.primary,
                        size = 48.dp,
                        background = colors.surface,
                    )
                },
                trailing = {
                    Muted("あと${left}人")
                    Icon(BeaconIcons.chevron, null, Modifier.size(20.dp), tint = colors.inkMuted)
                },
            )
        }
    } else {
        // In the menu form the remaining count goes in the row's value text rather than in
        // trailing widgets.
        MenuRow(BeaconIcons.mail, label, onClick = onClick, value = "あと${left}人")
    }
}

// ─── 待機列 ───

@Composable
fun WaitlistFlow(m: LoginModel) {
    val colors = Beacon.colors
    val ctx = LocalContext.current
    // 順番が来たら通知で知らせるため、プッシュを登録する。
    LaunchedEffect(Unit) { PushService.register(ctx) }
    // 復帰のたびに待機列を読み直す。
    LifecycleResumeEffect(Unit) {
        m.loadWaitlist()
        // There is nothing to undo on pause; the effect exists only for the reload on resume.
        onPauseOrDispose { }
    }
    // 知らせが届いたら待機列を読み直す。
    val banner by Shared.banner.collectAsState()
    // Keyed on banner, so each new non-null banner causes one reload, and a change back to null
    // causes none.
    LaunchedEffect(banner) { if (banner != null) m.loadWaitlist() }
    // Until the waitlist is loaded, this draws only a blank surface-colored box and returns.
    val wl = m.waitlist ?: return Box(Modifier
        .fillMaxSize()
        .background(colors.surface))
    val position = wl.position
    // A null position is treated as the user's turn having come; any non-null position shows the
    // queue page instead.
    if (position == null) {
        // With no inviter the body is empty text, and waitlistDone runs on Start.
        NoticePage(
            icon = BeaconIcons.check,
            containerColor = colors.successContainer,
            contentColor = colors.onSuccessContainer,
            title = "順番が来ました",
            body = wl.inviter?.let { "招待してくれた${it}さんに、友達申請を送りました。" } ?: "",
            action = {
                PrimaryButton(
                    icon = BeaconIcons.next,
                    label = "開始",
                    onClick = m::waitlistDone,
                )
            },
        )
    } else {
        NoticePage(
            icon = BeaconIcons.hourglass,
            containerColor = colors.primaryContainer,
            contentColor = colors.onPrimaryContainer,
            title = "登録待ち",
            body = "いまは参加できる人数がいっぱいです。\n順番が来たら通知でお知らせします。",
            extra = {
                // 待機列での順番を大きく表示する。
                Row(
                    Modifier.padding(vertical = Space.S2),
                    horizontalArrangement = Arrangement.spacedBy(Space.S1),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // The queue position is shown as a bare number, followed by the counter word.
                    Text(
                        "$position", color = colors.primary,
                        style = MaterialTheme.typography.displayLarge.copy(
                            fontSize = 72.sp, fontWeight = FontWeight.Bold, lineHeight = 72.sp,
                        ),
                    )
                    Text("番目", color = colors.ink, style = MaterialTheme.typography.titleLarge)
                }
            },
            action = { TextLink("ログアウト", m::signOut) },
        )
    }
}

/** 停止中のアカウント: いつから・いつまで申し立てできるか、申し立ての欄、ログアウト。 */
@Composable
fun SuspendedPage(m: LoginModel) {
    val colors = Beacon.colors
    // rememberSaveable keeps the typed appeal across configuration changes and process recreation.
    var text by rememberSaveable { mutableStateOf("") }
    // 開くたびに停止を読み直す。解除されていればホームへ戻る。
    LaunchedEffect(Unit) { m.loadSuspension() }
    // s is null until loadSuspension fills it; in that case all three body lines drop out and the
    // body is empty.
    val s = m.suspension
    // Each body line appears only when its timestamp is set, and the lines are joined with
    // newlines in the fixed order started, appeal deadline, appealed.
    NoticePage(
        icon = BeaconIcons.block,
        containerColor = colors.dangerContainer,
        contentColor = colors.onDangerContainer,
        title = "アカウントの停止",
        body = listOfNotNull(
            s?.startedAt?.let { "${day(it)} ${timeText(it)}から停止しています。" },
            s?.appealUntil?.let { "${day(it)} ${timeText(it)}まで申し立てできます。" },
            s?.appealedAt?.let { "${day(it)} ${timeText(it)}に申し立てを受け付けました。" },
        ).joinToString("\n"),
        action = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                Field("申し立て", text, { text = it }, ascii = false)
                ErrorLine(m.error)
                // Enabled only once the text has a non-space character, and the appeal is sent
                // with surrounding whitespace trimmed.
                PrimaryButton(BeaconIcons.send, "申し立てる", enabled = text.isNotBlank(), busy = m.busy) { m.appeal(text.trim()) }
                TextLink("ログアウト", m::signOut)
            }
        },
    )
}
