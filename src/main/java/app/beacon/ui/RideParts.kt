/*
 * Builds the ride parts of a recruitment: a sheet for starting or stopping location sharing, and
 * the bottom panel shown while a ride offer is under way. WhereSheet turns the chosen span into an
 * end time for ShareService and compares ShareService.sharing with its ride id to offer either
 * stopping or starting. ridePhase decides from kind, status, chatOpen and the viewer's role
 * whether RidePanel is shown and in which phase. RidePanel takes the driver's position from this
 * device or from the room, measures the distance to the pickup place, and turns it into minutes
 * and text with rideMinutes and distText.
 */
package app.beacon.ui

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.ShareService
import app.beacon.chatOpen
import app.beacon.core.Payload
import app.beacon.core.api.models.Participant
import app.beacon.core.api.models.Recruitment
import app.beacon.core.api.models.UserSummary
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

// 募集の詳細・乗せてく案内・位置の共有まわりの部品。

/** 位置を共有する長さ（表示と秒）。0 は募集が終わるまで（終われば共有も止まる）。 */
val SPANS = listOf("30分" to 30 * 60L, "1時間" to 60 * 60L, "終わるまで" to 0L)

/** DM とグループチャットは終わりがないので、長さを必ず決める。 */
val DM_SPANS = listOf("15分" to 15 * 60L, "1時間" to 60 * 60L, "8時間" to 8 * 60 * 60L)

/** 「今どこ？」。長さを選んで自分の位置の共有を始め、[onAsk] でみんなにも聞く。共有中ならやめられる。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhereSheet(rideId: String, spans: List<Pair<String, Long>>, title: String, onAsk: () -> Unit, onDismiss: () -> Unit) {
    val c = Beacon.colors
    val ctx = LocalContext.current
    // Holds the id of the ride now being shared, or another value when none; it is compared with
    // rideId below to pick which controls to show.
    val sharing by ShareService.sharing.collectAsState()
    // Index into spans, set by the Segmented control below; rememberSaveable keeps the choice
    // across configuration changes.
    var span by rememberSaveable { mutableIntStateOf(0) }
    // The block passed here is what runs when sharing begins: it reads span at that moment, so the
    // latest selection is used, then asks the others and closes the sheet.
    val start = rememberShareStarter {
        val secs = spans[span].second
        // The end is in epoch seconds: choosing "30分" at 1,000,000,000 s gives 1,000,001,800. A
        // zero span passes 0, which SPANS defines as sharing until the recruitment ends.
        ShareService.start(ctx, rideId, if (secs > 0) System.currentTimeMillis() / 1000 + secs else 0L)
        onAsk()
        onDismiss()
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.surface) {
        Column(
            Modifier.padding(horizontal = Space.s6).padding(bottom = Space.s6).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(Space.s4),
        ) {
            Title(title)
            // The stop button appears only when this same ride is being shared; sharing for
            // another ride, or none, shows the span picker instead.
            if (sharing == rideId) {
                Muted("自分の位置を共有しています")
                PrimaryButton(BeaconIcons.close, "共有をやめる", onClick = { ShareService.stop(ctx); onDismiss() })
            } else {
                Muted("自分の位置を共有する長さ")
                // Each option has no icon (null) and the span's label; a tap stores the index in
                // span.
                Segmented(spans.map { null to it.first }, span) { span = it }
                PrimaryButton(BeaconIcons.where, "位置を共有する", onClick = start)
            }
        }
    }
}

/** 募集の顔ぶれ: 主催者と承認済みの参加者。 */
fun members(rec: Recruitment): List<UserSummary> =
    listOf(rec.host) + rec.participants.orEmpty().filter { it.status == Participant.Status.APPROVED }
        .map { UserSummary(it.id, it.handle, it.displayName, it.avatar) }

fun openChat(nav: Nav, rec: Recruitment) {
    nav.go(Screen.Chat(rec.id))
}

/** 運転する人（主催者）のプロフィール。 */
fun openDriverProfile(nav: Nav, rec: Recruitment) {
    nav.go(Screen.Profile(rec.host.id))
}

/**
 * 乗せてくの案内の段階。主催者（運転する人）と承認された人が案内中・到着後に見ているあいだだけ値があり、
 * [expanded]（詳細を開いた）なら null で詳細シートに戻る。
 */
fun ridePhase(rec: Recruitment, expanded: Boolean): RidePhase? {
    // No panel when the detail is expanded, when the recruitment is not a ride offer, or when
    // chatOpen(rec) is false; null sends the caller back to the detail sheet.
    if (expanded || rec.kind != Recruitment.Kind.OFFER_RIDE || !chatOpen(rec)) return null
    return when (rec.status) {
        // While ACTIVE the host drives and every other viewer waits; DONE shows the arrival view
        // to all; any other status gives null.
        Recruitment.Status.ACTIVE -> if (rec.my == Recruitment.My.HOST) RidePhase.DRIVE else RidePhase.WAIT
        Recruitment.Status.DONE -> RidePhase.DONE
        else -> null
    }
}

/**
 * 案内中の下のパネル。迎えの場所までの残り（運転する人はこの端末の位置、乗る人は部屋に届いた運転する人の位置から）、
 * 乗る人には車、顔ぶれ、チャットと詳細。運転する人は着いたら完了にする。
 */
@Composable
fun RidePanel(
    model: RecruitModel,
    friends: FriendsModel,
    nav: Nav,
    rec: Recruitment,
    payload: Payload?,
    phase: RidePhase,
    expand: () -> Unit,
) {
    val c = Beacon.colors
    // The room is used only when it belongs to this recruitment, so spots or car data of another
    // ride never show here.
    val room = model.room?.takeIf { it.recId == rec.id }
    val here by ShareService.here.collectAsState()
    val pickup = payload?.place
    // In DRIVE the driver's position is this device's latest fix; otherwise it is the host's spot
    // in the room, looked up by the host's id. Either can be null until a position arrives.
    val driver = if (phase == RidePhase.DRIVE) here?.let { it.latitude to it.longitude }
    else room?.spots?.get(rec.host.id)?.let { it.lat to it.lng }
    // Distance is measured only when both ends are known and the ride is not done; distanceBetween
    // writes metres into index 0 of the array. For 850 m the headline reads "あと3分" (850 / 416.7 ≈
    // 2.04, rounded up) and the line below "…まで 850m".
    val meters = if (pickup != null && driver != null && phase != RidePhase.DONE) {
        FloatArray(1).also { Location.distanceBetween(driver.first, driver.second, pickup.lat, pickup.lng, it) }[0]
    } else null
    // The car line is only for riders waiting; the driver and the done view never show it.
    val car = room?.car?.takeIf { phase == RidePhase.WAIT }
    val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    Column(Modifier.fillMaxSize()) {
        // The weighted spacer takes the free height so the panel sits at the bottom of the screen.
        Spacer(Modifier.weight(1f))
        Column(
            Modifier.fillMaxWidth().clip(shape).background(c.surface).border(1.dp, c.outline, shape)
                .navigationBarsPadding().padding(Space.s6),
            verticalArrangement = Arrangement.spacedBy(Space.s4),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s3), verticalAlignment = Alignment.CenterVertically) {
                KindTile(true)
                Column(Modifier.weight(1f)) {
                    // Checked in order: arrival first, then the minutes estimate, then a
                    // role-based text while no distance is known.
                    Text(
                        when {
                            phase == RidePhase.DONE -> "着きました"
                            meters != null -> "あと${rideMinutes(meters)}分"
                            phase == RidePhase.DRIVE -> "迎えに行く"
                            else -> "迎え待ち"
                        },
                        style = MaterialTheme.typography.headlineMedium, color = c.ink,
                    )
                    // Subtitle order: the car for a waiting rider, then the payload title (or a
                    // fallback when payload is null) when there is no pickup place, then the place
                    // with its distance, else only the place name.
                    Muted(
                        when {
                            car != null -> "${car.color}の${car.model} ${car.plate}"
                            pickup == null -> payload?.title ?: "読めない募集"
                            meters != null -> "${pickup.name}まで ${distText(meters)}"
                            else -> pickup.name
                        },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s1)) {
                // One 32 dp avatar per member, host first; friends.avatar picks the picture for
                // each id.
                members(rec).forEach { Avatar(it.displayName, friends.avatar(it.id, it.avatar), 32.dp) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                ActionButton(BeaconIcons.chat, "チャット") { openChat(nav, rec) }
                ActionButton(BeaconIcons.info, "詳細", onClick = expand)
            }
            ErrorLine(model.error)
            // Only the driver gets the finish button; model.busy is passed so it reflects work in
            // progress.
            if (phase == RidePhase.DRIVE) PrimaryButton(BeaconIcons.check, "完了", busy = model.busy, onClick = { model.done() })
        }
    }
}
