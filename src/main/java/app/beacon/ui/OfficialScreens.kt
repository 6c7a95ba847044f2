/*
 * Compose screens for official events: a list of visible events, announcements and official
 * accounts; an event page where people join, check in or leave, and where the organizing account
 * shows its venue QR, sends announcements and cancels; a form that builds an OfficialEventCreate;
 * a QR check-in scanner; and the venue QR itself. Each screen reads its data from FriendsModel,
 * with RecruitModel supplying place search and current location, and moves between screens through
 * Nav. Loads start in LaunchedEffect blocks, and screens render only what has arrived, recomposing
 * as the model's values fill in.
 */
package app.beacon.ui

import android.Manifest
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.Hit
import app.beacon.RecruitModel
import app.beacon.core.api.models.Announcement
import app.beacon.core.api.models.Official
import app.beacon.core.api.models.OfficialEvent
import app.beacon.core.api.models.OfficialEventCreate
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import kotlinx.coroutines.delay

// ── 公式案内 ────────────────────────────────
/** 見えている公式イベントとそのお知らせ、公式アカウント(フォロー)。公式アカウントは右上からイベントを作る */
@Composable
fun OfficialsScreen(f: FriendsModel, nav: Nav) {
    val c = Beacon.colors
    // Keyed on Unit, so the load starts once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { f.loadOfficials() }
    val me = f.me?.id
    val events = f.officialEvents
    val notes = f.announcements
    val officials = f.officials
    Column(Modifier.fillMaxSize().background(c.surface).systemBarsPadding()) {
        TopBar("公式案内", remember(nav) { OfficialsBack(nav) }) {
            // The create button appears only when the viewer's id matches one of the listed
            // official accounts.
            if (officials.any { it.id == me }) IconButton48(BeaconIcons.plus, "イベントを作る") { nav.go(Screen.OfficialCreate) }
        }
        LazyColumn(Modifier.weight(1f)) {
            if (events.isNotEmpty()) item { SectionLabel("イベント") }
            // Keys come from each item's id, and LazyColumn needs keys to be unique across all
            // three sections, so an event id equal to an announcement or account id would make it
            // throw.
            items(events.size, OfficialListKey({ (it as OfficialEvent).id }, events), OfficialListContentType(OfficialEventNullContentType, events)) {
                val e = events[it]
                OfficialRow(f, e, remember(nav, e) { OfficialListsOpenEvent(nav, e) })
            }
            if (notes.isNotEmpty()) item { SectionLabel("お知らせ") }
            items(notes.size, OfficialListKey({ (it as Announcement).id }, notes), OfficialListContentType(AnnouncementNullContentType, notes)) {
                val a = notes[it]
                // The second line joins the event title, when there is one, with the relative
                // time; for example, a null eventTitle leaves just the time, with no separator.
                TwoLineRow(a.body, listOfNotNull(a.eventTitle, relative(a.createdAt)).joinToString(" ・ "),
                    remember(nav, a) { OfficialListsOpenAnnouncement(nav, a) }, { IconTile(BeaconIcons.bell) }) {}
            }
            if (officials.isNotEmpty()) item { SectionLabel("公式アカウント") }
            items(officials.size, OfficialListKey({ (it as Official).id }, officials), OfficialListContentType(OfficialAccountNullContentType, officials)) {
                val o = officials[it]
                FoundRow(f, o.id, o.displayName, o.avatar, true, officialSub(o), remember(nav, o) { OfficialCardProfileAction(nav, o) }) {
                    // In the trailing slot, followed accounts show a muted label and other
                    // accounts get a follow button, unless the account is the viewer's own, which
                    // shows nothing.
                    if (o.following) Muted("フォロー中") else if (o.id != me) OfficialFollowButton(c, f, o)()
                }
            }
        }
        ErrorLine(f.error)
    }
}

/** 公式イベント。参加・チェックイン。主催の公式アカウントには会場のQR・お知らせの送信・中止 */
@Composable
fun OfficialEventScreen(f: FriendsModel, nav: Nav, id: String) {
    val c = Beacon.colors
    // Keyed on id, so opening another event reloads; the takeIf below hides a previously opened
    // event until the matching one arrives.
    LaunchedEffect(id) { f.openEvent(id) }
    val e = f.event?.takeIf { it.id == id }
    var text by rememberSaveable { mutableStateOf("") }
    var cancelling by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(c.surface).systemBarsPadding().imePadding()) {
        TopBar(e?.title.orEmpty(), onBack = { nav.back() })
        // 読み込むまでは上の帯だけ
        e ?: return@Column
        val mine = e.official?.id == f.me?.id
        val photo = e.image?.let { f.eventImage(id, it) }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s4)) {
            photo?.let { Image(it, "イベントの画像", Modifier.fillMaxWidth().aspectRatio(1f).clip(MaterialTheme.shapes.large), contentScale = ContentScale.Crop) }
            e.official?.let { o -> FoundRow(f, o.id, o.displayName, o.avatar, true, "@${o.handle}", { nav.go(Screen.Profile(o.id)) }) }
            // With a capacity the count reads as a ratio, so count 12 and capacity 30 give "12 /
            // 30"; without one it reads "12人".
            FactRow(listOf("日時" to "${whenText(e.startsAt)}〜${timeText(e.endsAt)}", "参加" to (e.capacity?.let { "${e.count} / $it" } ?: "${e.count}人")))
            FactRow(listOf("場所" to e.placeName))
            if (e.badge) EventBadgeChip(e.badgeName ?: e.title, photo)
            e.note?.let { Text(it, color = c.ink, style = MaterialTheme.typography.bodyLarge) }
            when {
                // Branch order matters: a cancelled event shows no actions even to its organizer,
                // and the organizer never sees the join or leave buttons.
                e.cancelled -> Muted("中止になりました")
                mine -> {
                    PrimaryButton(BeaconIcons.qr, "会場のQR") { nav.go(Screen.Venue(id)) }
                    PillButton(BeaconIcons.close, "中止する", Modifier.fillMaxWidth()) { cancelling = true }
                }
                e.joined -> {
                    // Check-in is offered only to joined people, and only for events that award a
                    // badge.
                    if (e.badge) PrimaryButton(BeaconIcons.scan, "チェックイン") { nav.go(Screen.CheckIn(id)) }
                    PillButton(BeaconIcons.close, "参加をやめる", Modifier.fillMaxWidth()) { f.join(id, false) }
                }
                else -> PrimaryButton(BeaconIcons.plus, "参加する", busy = f.busy) { f.join(id, true) }
            }
            ErrorLine(f.error)
            if (e.announcements.isNotEmpty()) Text("お知らせ", color = c.inkMuted, style = MaterialTheme.typography.labelLarge)
            e.announcements.forEach { a ->
                Column {
                    Text(a.body, color = c.ink, style = MaterialTheme.typography.bodyLarge)
                    Muted(relative(a.createdAt))
                }
            }
        }
        // 主催はここからお知らせを送る(参加者に通知される)
        if (mine && !e.cancelled) Row(Modifier.padding(Space.s4), horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.CenterVertically) {
            ChatInput(text, { text = it.take(500) }, Modifier.weight(1f))
            // Blank drafts are ignored; the text is cleared only inside the callback given to
            // f.announce, not when the button is pressed.
            RoundButton(BeaconIcons.send, "お知らせを送る", 0) { if (text.isNotBlank()) f.announce(id, text) { text = "" } }
        }
    }
    // Shown whenever cancelling is true; both buttons reset the flag, and confirming also calls
    // f.cancelEvent.
    if (cancelling) AlertDialog(
        onDismissRequest = { cancelling = false },
        title = { Text("このイベントを中止しますか", style = MaterialTheme.typography.titleLarge) },
        confirmButton = { TextButton({ cancelling = false; f.cancelEvent(id) }) { Text("中止する", color = c.danger) } },
        dismissButton = { TextButton({ cancelling = false }) { Text("戻る") } },
    )
}

/** 公式イベントを作る。画像は正方形に切り出す。時刻は次の正時から2時間が初期値 */
@Composable
fun OfficialCreateScreen(r: RecruitModel, f: FriendsModel, nav: Nav) {
    val c = Beacon.colors
    var title by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    var badge by rememberSaveable { mutableStateOf(true) }
    var badgeName by rememberSaveable { mutableStateOf("") }
    // Times are held in seconds. Millis divided by 3,600,000 gives whole hours, adding one gives
    // the next hour, and multiplying by 3600 gives seconds. For example, 37,800,000 ms (10.5 h)
    // becomes 11 h, which is 39,600 s. A time exactly on the hour still moves to the next hour.
    var starts by rememberSaveable { mutableLongStateOf((System.currentTimeMillis() / 3_600_000 + 1) * 3600) }
    // The default length is 7200 s, two hours; this is only the initial value, and the dialog
    // keeps the gap when the start moves.
    var ends by rememberSaveable { mutableLongStateOf(starts + 7200) }
    // null means no dialog is open; true edits the start and false edits the end.
    var picking by remember { mutableStateOf<Boolean?>(null) }
    // Query, chosen place and image use remember rather than rememberSaveable, so they reset on a
    // configuration change while the text fields keep their values.
    var query by remember { mutableStateOf("") }
    var place by remember { mutableStateOf<Hit?>(null) }
    var image by remember { mutableStateOf<Bitmap?>(null) }
    val pick = rememberCropPicker(1f) { image = it }
    // 入力が止まって350ms後に、現在地の近くを優先して会場を探す
    LaunchedEffect(query) { delay(350); r.search(query, r.here) }
    Column(Modifier.fillMaxSize().background(c.surface).systemBarsPadding().imePadding()) {
        TopBar("イベントを作る", { r.clearHits(); nav.back() }, BeaconIcons.close)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s4)) {
            Box(Modifier.size(120.dp).clip(RoundedCornerShape(20.dp)).background(c.surfaceContainer).clickable(onClickLabel = "画像を選ぶ", onClick = pick),
                contentAlignment = Alignment.Center) {
                image?.let { Image(it.asImageBitmap(), "イベントの画像", Modifier.fillMaxSize()) } ?: Icon(BeaconIcons.photo, null, tint = c.inkMuted)
            }
            // Caps are 40 characters for the title, 500 for the note and 20 for the badge name.
            Field("タイトル", title, { title = it.take(40) }, ascii = false)
            // The field shows the chosen place's name, or else the raw query; typing drops the
            // chosen place, so a venue must be picked again from the hits.
            Field("会場", place?.name ?: query, { query = it; place = null }, ascii = false)
            // Picking a hit stores it as place and clears both the query and the hit list.
            r.hits.forEach { h -> TwoLineRow(h.name, h.sub, { place = h; query = ""; r.clearHits() }, { IconTile(BeaconIcons.pin) }) {} }
            MenuRow(BeaconIcons.clock, "開始", value = whenText(starts)) { picking = true }
            MenuRow(BeaconIcons.clock, "終了", value = whenText(ends)) { picking = false }
            Field("説明", note, { note = it.take(500) }, ascii = false)
            SwitchRow(BeaconIcons.medal, "来た人に称号を渡す", badge) { badge = it }
            // The badge name field is shown only while badge is on.
            if (badge) Field("称号の名前", badgeName, { badgeName = it.take(20) }, ascii = false)
            ErrorLine(f.error)
        }
        Box(Modifier.padding(Space.s4)) {
            // Enabled only with a non-blank title, a picked place and an end strictly after the
            // start.
            PrimaryButton(BeaconIcons.check, "作成", enabled = title.isNotBlank() && place != null && ends > starts, busy = f.busy) {
                val p = place ?: return@PrimaryButton
                // Title and note are trimmed; an empty note becomes null, and the badge name is
                // null when it is blank or when badge is off.
                val e = OfficialEventCreate(title.trim(), p.name, p.lat, p.lng, starts, ends, note.trim().ifEmpty { null }, null, badge,
                    badgeName.trim().ifEmpty { null }.takeIf { badge })
                // The image is passed as a lambda returning the bitmap, or as null; the callback
                // replaces the form with Screen.OfficialEvent(it), so going back skips the form.
                f.createEvent(e, image?.let { b -> { b } }) { nav.replace(Screen.OfficialEvent(it)) }
            }
        }
    }
    // 開始を動かすと終了も同じだけずらす
    picking?.let { start ->
        DateTimeDialog(true, { picking = null }) { t ->
            if (start) { ends = t + (ends - starts); starts = t } else ends = t
            // ends has already been shifted using the old starts before starts is overwritten; for
            // example, 11:00–13:00 with a new start of 14:00 gives 14:00–16:00. Clearing picking
            // closes the dialog.
            picking = null
        }
    }
}

/** スキャナが読んだ文字を会場のコードとして送る。称号を受け取れたら称号の画面へ */
internal fun checkInScan(r: RecruitModel, f: FriendsModel, nav: Nav, id: String): (String) -> Boolean = { text ->
    f.checkinFlow(text, id, r.here) { nav.replace(Screen.Badges) }
    true
}

/** 会場のQRを読んでチェックインする。会場の近くにいるか確かめるため現在地を取る */
@Composable
fun CheckInScreen(r: RecruitModel, f: FriendsModel, nav: Nav, id: String) {
    val c = Beacon.colors
    // Location is fetched only when fine location is granted; a refusal leaves r untouched.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) r.locate()
    }
    LaunchedEffect(Unit, block = LocateOrAskLocation(LocalContext.current, r, ask))
    // 読み取りは1回で止まる。失敗したら読み直せる
    var tries by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().background(c.surface).systemBarsPadding()) {
        TopBar("チェックイン", remember(nav) { CheckInBack(nav) })
        Column(Modifier.fillMaxWidth().padding(Space.s6), verticalArrangement = Arrangement.spacedBy(Space.s6),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text("会場のQRコードを読み取ってください", color = c.inkMuted, style = MaterialTheme.typography.bodyLarge)
            // key(tries) discards the Scanner's state whenever tries changes, which starts a fresh
            // read; remember(id) keeps one scan callback per event.
            key(tries) { Scanner(remember(id) { checkInScan(r, f, nav, id) }) }
            ErrorLine(f.error)
            // The retry button shows only after an error, and only once no request is busy.
            if (f.error != null && !f.busy) PillButton(BeaconIcons.scan, "もう一度読み取る") { tries++ }
        }
    }
}

/** 主催が会場に出すQR。読み取った人の数と終わりの時刻を添える */
@Composable
fun VenueScreen(f: FriendsModel, nav: Nav, id: String) {
    val c = Beacon.colors
    // The block is remembered per model and id, and the effect reruns only when id changes.
    LaunchedEffect(id, block = remember(f, id) { VenueQrLoad(f, id) })
    Column(Modifier.fillMaxSize().background(c.surface).systemBarsPadding()) {
        TopBar("会場のQR", remember(nav) { VenueQrBack(nav) })
        val v = f.venue ?: return@Column
        Column(Modifier.fillMaxWidth().padding(Space.s6), verticalArrangement = Arrangement.spacedBy(Space.s6),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // QRは白地に濃インク
            Box(Modifier.width(280.dp).clip(RoundedCornerShape(28.dp)).background(Color.White).padding(Space.s6)) {
                // The payload is "beacon:checkin:" followed by the event id and the venue code,
                // joined with colons; the matrix is rebuilt only when either of those changes.
                QrMatrix(remember(id, v.code) { qrMatrix("beacon:checkin:$id:${v.code}") }, Modifier.size(232.dp))
            }
            Text("${v.received}人がチェックインしました", color = c.ink, style = MaterialTheme.typography.titleMedium)
            Muted("${whenText(v.endsAt)}まで")
        }
    }
}
