/*
 * Builds the recruitment screens in Compose: the create form, the detail view over a map, the
 * nearby, schedule and invite lists, and the notification feed. Screens read state from
 * RecruitModel and FriendsModel and write back in two ways: by replacing recruit.draft with a
 * copy, or by calling a model action; Nav moves between screens. Times travel as epoch seconds,
 * which whenText, timeText and startText format in the device zone and DateTimeDialog produces.
 * DetailScreen opens and holds the model for as long as it is shown, and its parts check the id of
 * model.detail and model.room before drawing them.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package app.beacon.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.beacon.Draft
import app.beacon.FriendsModel
import app.beacon.LiveRoom
import app.beacon.RecruitModel
import app.beacon.ShareService
import app.beacon.core.Place
import app.beacon.core.api.models.Notification
import app.beacon.core.api.models.NotificationReport
import app.beacon.core.api.models.Participant
import app.beacon.core.api.models.Recruitment
import app.beacon.core.api.models.RecruitmentCreate
import app.beacon.locOpen
import app.beacon.noticeText
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.BeaconColors
import app.beacon.ui.theme.Space
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.extension.compose.MapboxMap
import com.mapbox.maps.extension.compose.MapboxMapScope
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.animation.viewport.rememberMapViewportState
import com.mapbox.maps.extension.compose.annotation.ViewAnnotation
import com.mapbox.maps.extension.compose.ornaments.compass.MapCompassScope
import com.mapbox.maps.extension.compose.ornaments.scalebar.MapScaleBarScope
import com.mapbox.maps.viewannotation.annotationAnchor
import com.mapbox.maps.viewannotation.geometry
import com.mapbox.maps.viewannotation.viewAnnotationOptions
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 日時表示 — 時刻は端末ローカル（デバイスの設定に追従）で出す。 */
fun whenText(epoch: Long): String {
    // The zone is read on every call, so labels follow a change of the device time zone without a
    // restart.
    val zone = ZoneId.systemDefault()
    // The same epoch can land on different local dates in different zones, so the day label is
    // chosen only after converting to the device zone.
    val d = Instant.ofEpochSecond(epoch).atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    // LocalDate equality picks the label. Past days and days after tomorrow fall to md, the
    // formatter declared near the end of the file, so the fifth of March reads "3/5".
    val day = when (d) {
        today -> "今日"
        today.plusDays(1) -> "明日"
        else -> md.format(d)
    }
    // The day label and the time text are joined by one space, for example "明日 " followed by
    // timeText of the same epoch.
    return "$day ${timeText(epoch)}"
}

/** 期間付き（開始・終了）/ 今すぐ / 開始時刻のみ、を一様に扱う開始表示文字列。 */
fun startText(r: Recruitment): String = when {
    // NOW is checked first, so a NOW recruitment reads "今すぐ" even when startsAt or endsAt hold
    // values.
    r.timeMode == Recruitment.TimeMode.NOW -> "今すぐ"
    // With an end time the start gets a full day-and-time label but the end gets only its time
    // text, joined by a wave dash. A null startsAt falls back to createdAt.
    r.endsAt != null -> "${whenText(r.startsAt ?: r.createdAt)}〜${timeText(r.endsAt!!)}"
    else -> whenText(r.startsAt ?: r.createdAt)
}

/**
 * Epoch seconds, the same unit as deadlineAt, which DetailAction compares against this value.
 */
private fun now() = System.currentTimeMillis() / 1000

/** 種別アイコンのタイル（カード・詳細ヘッダ共通）。 */
@Composable
fun KindTile(ride: Boolean, size: Dp = 40.dp) {
    val c = Beacon.colors
    // A ride tile uses the ride colour pair and any other tile uses the primary container pair, so
    // the background and the icon tint always come from the same pair.
    val bg = if (ride) c.rideContainer else c.primaryContainer
    val fg = if (ride) c.rideInk else c.onPrimaryContainer
    Box(
        Modifier.size(size).clip(CircleShape).background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // The icon stays 20dp whatever size is passed, so a larger tile only widens the circle. It
        // is decorative, so it has no content description.
        Icon(
            if (ride) BeaconIcons.car else BeaconIcons.beacon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = fg,
        )
    }
}

/**
 * Every edit replaces recruit.draft with a copy. Most handlers copy recruit.draft rather than the
 * draft snapshot taken at composition, so edits made since the last recomposition are not lost.
 */
@Composable
fun CreateScreen(recruit: RecruitModel, friends: FriendsModel, nav: Nav) {
    val c = Beacon.colors
    val draft = recruit.draft
    // Holds "start", "end" or "deadline" to pick which draft field the dialog writes; null means
    // no dialog is shown.
    var picking by remember { mutableStateOf<String?>(null) }
    // True while the audience sheet is shown; the sheet resets it through its dismiss callback.
    var sheet by remember { mutableStateOf(false) }
    // 場所が未設定なら現在地を出発点にしておく
    val here = recruit.here
    // Keyed on here, so it runs again whenever the location changes. It then reads recruit.here
    // afresh instead of using the captured value.
    LaunchedEffect(here) {
        val now = recruit.here
        // The current position is filled in only while neither a place nor a place URL is set.
        // Once filled, place is no longer null, so later location changes never overwrite a chosen
        // or filled place.
        if (draft.place == null && draft.placeUrl == null && now != null)
            // The two parts of the pair go to Place in order under the fixed name "現在地".
            recruit.draft = recruit.draft.copy(place = Place("現在地", now.first, now.second))
    }

    // systemBarsPadding and imePadding keep the form and the publish button clear of the system
    // bars and the keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.surface)
            .systemBarsPadding()
            .imePadding()
    ) {
        TopBar("新しい募集", onBack = { nav.back() })

        // weight(1f) gives the scrolling form only the height that is left, so the publish column
        // below stays on screen while the form scrolls.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.s4, vertical = Space.s2),
            verticalArrangement = Arrangement.spacedBy(Space.s4)
        ) {
            // 種類：集まり ／ 移動
            Segmented(
                listOf(BeaconIcons.beacon to "集まり", BeaconIcons.car to "乗ってく？"),
                if (draft.ride) 1 else 0
            ) { recruit.draft = recruit.draft.copy(ride = it == 1) }

            // タイトル
            Field("タイトル", draft.title, { recruit.draft = recruit.draft.copy(title = it.take(40)) })

            // 時間：今すぐ ／ 日時 ／ 時間帯
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                // The segment index is used directly as an index into TimeMode.entries, so the
                // three labels must stay in the enum's declaration order. Index 0 clears startsAt,
                // the other two keep it, and endsAt is left unchanged either way.
                Segmented(
                    listOf(null to "今すぐ", null to "日時", null to "時間帯"),
                    draft.timeMode.ordinal
                ) {
                    recruit.draft = recruit.draft.copy(
                        timeMode = RecruitmentCreate.TimeMode.entries[it],
                        startsAt = if (it == 0) null else draft.startsAt
                    )
                }
                // No time buttons are shown in NOW mode, because the recruitment starts at once.
                if (draft.timeMode != RecruitmentCreate.TimeMode.NOW) {
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
                        // Shows the chosen start through whenText, or the placeholder "開始". A tap
                        // sets picking to "start", which is the only picker that asks for a date
                        // as well.
                        BoxButton(
                            BeaconIcons.calendar,
                            draft.startsAt?.let { whenText(it) } ?: "開始",
                            Modifier.weight(1f)
                        ) { picking = "start" }
                        // The end button exists only in RANGE mode. Its picker asks for a time
                        // only, and a time already past rolls over to the next day.
                        if (draft.timeMode == RecruitmentCreate.TimeMode.RANGE) {
                            BoxButton(
                                BeaconIcons.clock,
                                draft.endsAt?.let { timeText(it) } ?: "終了",
                                Modifier.weight(1f)
                            ) { picking = "end" }
                        }
                    }
                }
            }

            // 場所。移動なら 出発地・行き先、集まりなら「場所」1つ。
            val startLabel = draft.sharedName ?: if (draft.ride) "出発" else "場所"
            val startPlace = draft.place
            // PickPlace(false) edits the start place and PickPlace(true) edits the destination;
            // the flag tells the picker which draft field to fill.
            PlaceCard(startLabel, startPlace, BeaconIcons.pin) { nav.go(Screen.PickPlace(false)) }
            if (draft.ride) {
                val endPlace = draft.dest
                // The destination card appears only for rides; a gathering has a single place.
                PlaceCard("行き先", endPlace, BeaconIcons.flag) { nav.go(Screen.PickPlace(true)) }
            }

            // 人数 ／ 締切
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
                val cap = draft.capacity
                // Stepper sends value minus or plus one, and coerceIn holds it in 1..20. At 1 the
                // minus button writes 1 again, and at 20 the plus button writes 20.
                Stepper(cap, Modifier.weight(1f)) {
                    recruit.draft = recruit.draft.copy(capacity = it.coerceIn(1, 20))
                }
                // The deadline shows only its time text followed by "まで", with no day label.
                BoxButton(
                    BeaconIcons.hourglass,
                    draft.deadlineAt?.let { "${timeText(it)}まで" } ?: "締切",
                    Modifier.weight(1f)
                ) { picking = "deadline" }
            }

            // 公開先 → 選択シートへ ／ 友達の友達
            Column {
                // The label is built from the visibility and the sizes of the chosen id sets, for
                // example "グループ 2" when two groups are chosen.
                ListRow(
                    audienceLabel(
                        draft.visibility,
                        draft.groupIds.size,
                        draft.userIds.size
                    ),
                    56.dp,
                    onClick = { sheet = true },
                    leading = {
                        IconTile(
                            if (draft.visibility == RecruitmentCreate.Visibility.GROUPS) BeaconIcons.group else BeaconIcons.friends
                        )
                    }
                ) { Icon(BeaconIcons.chevron, null, tint = c.inkMuted) }
                val peopleIcon = BeaconIcons.people
                val fofOn = draft.allowFof
                // The switch writes only allowFof; the audience choice above is kept separately.
                SwitchRow(peopleIcon, "友達の友達", fofOn) {
                    recruit.draft = recruit.draft.copy(allowFof = it)
                }
            }

            // The model's error shows inside the scrolling form, just below the audience rows.
            ErrorLine(recruit.error)
        }

        // 公開ボタンは常に可視（下部固定）
        Column(
            Modifier.fillMaxWidth().padding(bottom = Space.s6),
            verticalArrangement = Arrangement.spacedBy(Space.s2),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Publishing needs a ready draft and is disabled while recruit.busy is true.
            val canPublish = draft.ready && !recruit.busy
            // The press goes through createRecruit, which may send the user to pick a place
            // instead of publishing.
            BeaconButton(canPublish) { createRecruit(draft, nav, recruit, friends) }
            Text("公開", color = c.ink, style = MaterialTheme.typography.labelLarge)
        }
    }

    // 日時ピッカー
    picking?.let { which ->
        val isStart = which == "start"
        // Only "start" asks for a date. For "start", endsAt is kept only if it is not before the
        // new start: with an end at 20:00 and a new start at 21:00, endsAt becomes null.
        DateTimeDialog(isStart, onDismiss = { picking = null }) { millis ->
            when (which) {
                "start" -> recruit.draft = recruit.draft.copy(
                    startsAt = millis,
                    endsAt = recruit.draft.endsAt?.takeIf { it >= millis }
                )
                "deadline" -> recruit.draft = recruit.draft.copy(deadlineAt = millis)
                else -> recruit.draft = recruit.draft.copy(endsAt = millis)
            }
            // Clearing picking after the write closes the dialog; dismissing without confirming
            // clears it through onDismiss instead.
            picking = null
        }
    }

    // 公開先の選択シート
    if (sheet) {
        // The sheet edits recruit.draft directly, so closing it needs no result handling here.
        AudienceSheet(recruit, friends) { sheet = false }
    }
}

// Selected segment index 1 turns the flag on.
private fun setDraftChecked(m: RecruitModel, d: Draft, v: Int) {
    m.draft = d.copy(checkPlace = v == 1)
}

private fun setTimeMode(m: RecruitModel, d: Draft, index: Int) {
    m.draft = d.copy(timeMode = RecruitmentCreate.TimeMode.entries[index])
}

/**
 * With checkPlace set, publishing first opens the start-place picker. Otherwise the model creates
 * the recruitment with the friend groups, and the id handed back is passed to nav.replace to open
 * its detail.
 */
private fun createRecruit(d: Draft, nav: Nav, m: RecruitModel, friends: FriendsModel) {
    when {
        d.checkPlace -> nav.go(Screen.PickPlace(false))
        else -> m.create(friends.groups) { id -> nav.replace(Screen.Detail(id)) }
    }
}

// Stores the picked time in the draft field named by [field], then clears the picker state.
private fun setTime(m: RecruitModel, field: String?, st: MutableState<String?>, value: Long) {
    // Any field other than "start" or "end", including null, writes deadlineAt.
    m.draft = when (field) {
        "start" -> m.draft.copy(startsAt = value)
        "end" -> m.draft.copy(endsAt = value)
        else -> m.draft.copy(deadlineAt = value)
    }
    st.value = null
}

/**
 * The when covers all three visibility values, so adding a value fails compilation until it gets a
 * label. Only the count that belongs to the current mode is shown.
 */
private fun audienceLabel(v: RecruitmentCreate.Visibility, groups: Int, users: Int): String =
    when (v) {
        RecruitmentCreate.Visibility.ALL -> "友達全員"
        RecruitmentCreate.Visibility.GROUPS -> "グループ ${groups}"
        RecruitmentCreate.Visibility.USERS -> "選んだ人 ${users}"
    }

/**
 * A 56dp rounded box that acts as one button, marked with the Button role so accessibility
 * services announce it as one.
 */
@Composable
fun BoxButton(
    icon: ImageVector,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val c = Beacon.colors
    Row(
        modifier = modifier
            .height(56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(c.surfaceContainer)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Space.s4),
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the label beside it carries the meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = c.ink)
        // maxLines = 1 keeps long date labels to a single line inside the fixed 56dp height.
        Text(label, color = c.ink, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Stepper does not clamp; it reports value plus or minus one and leaves the range to the caller,
 * which clamps to 1..20.
 */
@Composable
fun Stepper(value: Int, modifier: Modifier, onChange: (Int) -> Unit) {
    val c = Beacon.colors
    Row(
        modifier = modifier
            .height(56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(c.surfaceContainer)
            .padding(start = Space.s3, end = Space.s1),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon carries "人数" as its description, so the bare number beside it has a label for
        // screen readers.
        Icon(BeaconIcons.people, contentDescription = "人数", modifier = Modifier.size(20.dp), tint = c.ink)
        // The spacer pushes the minus button, the count and the plus button to the end of the box.
        Spacer(Modifier.weight(1f))
        SmallRound(BeaconIcons.minus, "減らす") { onChange(value - 1) }
        // The fixed 24dp width keeps the buttons from shifting when the count goes from one digit
        // to two.
        Text(
            text = value.toString(),
            modifier = Modifier.width(24.dp),
            color = c.ink,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        SmallRound(BeaconIcons.plus, "増やす") { onChange(value + 1) }
    }
}

@Composable
private fun SmallRound(icon: ImageVector, desc: String, onClick: () -> Unit) {
  // The outer 48dp box is the touch target around a 40dp visible circle. desc serves as both the
  // click label and the content description.
  Box(
    Modifier.size(48.dp).clickable(onClick = onClick, role = Role.Button, onClickLabel = desc).semantics { contentDescription = desc },
    contentAlignment = Alignment.Center
  ) {
    Box(Modifier.size(40.dp).clip(CircleShape).background(Beacon.colors.surface), contentAlignment = Alignment.Center) {
      Icon(icon, null, Modifier.size(20.dp), tint = Beacon.colors.ink)
    }
  }
}

@Composable
private fun BeaconButton(enabled: Boolean, onClick: () -> Unit) {
  val c = Beacon.colors
  // Under reduced motion the rings are not drawn; the button itself looks the same.
  val reduced = rememberReducedMotion()
  // t goes from 0 to 1 over 2400 ms at a constant rate and then restarts. The transition runs even
  // when the button is disabled; only the drawing is skipped.
  val pulse = rememberInfiniteTransition("launch").animateFloat(0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing)), "t")
  // 112dp is twice the largest ring radius, 40dp times 1.4 = 56dp, so the rings fit inside the
  // box.
  Box(Modifier.size(112.dp), contentAlignment = Alignment.Center) {
    // Animated pulse behind the button, only when enabled and motion is allowed
    if (enabled && !reduced) Canvas(Modifier.fillMaxSize()) { beaconButtonRings(c, pulse) }
    // The 80dp core turns outline-coloured and stops taking clicks when disabled, and it keeps
    // "公開" as its accessible name in both states.
    Box(
      Modifier.size(80.dp).clip(CircleShape)
        .background(if (enabled) c.primary else c.outline)
        .clickable(enabled = enabled, onClick = onClick, role = Role.Button, onClickLabel = "公開").semantics { contentDescription = "公開" },
      contentAlignment = Alignment.Center
    ) {
      Icon(BeaconIcons.beacon, null, Modifier.size(36.dp), tint = if (enabled) c.onPrimary else c.inkMuted)
    }
  }
}

// Three expanding rings, evenly phase-shifted, fading out as they grow.
private fun DrawScope.beaconButtonRings(c: BeaconColors, t: State<Float>) {
    // The three offsets place the rings a third of a cycle apart, so one ring starts as another is
    // a third of the way out.
    for (off in listOf(0f, 1f / 3f, 2f / 3f)) {
        // The modulo wraps the phase into 0..1: with t = 0.8 and offset 2/3, p is 1.4667 % 1 =
        // 0.4667.
        val p = (t.value + off) % 1f
        // Alpha falls from 0.8 at p = 0 to 0 at p = 1 while the radius grows from 28dp to 56dp; at
        // p = 0.5 a ring has alpha 0.4 and radius 42dp.
        drawCircle(c.beacon.copy(alpha = 0.8f * (1f - p)),
            radius = 40.dp.toPx() * (0.7f + 0.7f * p),
            style = Stroke(width = 2.dp.toPx()))
    }
}


// ---------------- Shared sheets ----------------

@Composable
private fun AudienceSheet(model: RecruitModel, friends: FriendsModel, onDismiss: () -> Unit) {
    val c = Beacon.colors
    // The rows below mark their checks from this snapshot of the draft.
    val draft = model.draft
    // Groups are reloaded each time the sheet enters composition, so the group list reflects
    // changes made since the sheet was last open.
    LaunchedEffect(Unit) { friends.loadGroups() }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.surface) {
        Column(Modifier.navigationBarsPadding().padding(bottom = Space.s4)) {
            Box(Modifier.padding(horizontal = Space.s4)) {
                // The segment index maps to Visibility.entries by ordinal, so the three labels
                // must follow the enum's declaration order. Switching mode keeps the chosen group
                // and user ids.
                Segmented(
                    options = listOf(
                        null to "友達全員",
                        null to "グループ",
                        null to "選んだ人",
                    ),
                    selected = draft.visibility.ordinal,
                    onSelect = { model.draft = draft.copy(visibility = RecruitmentCreate.Visibility.entries[it]) },
                )
            }
            Spacer(Modifier.height(Space.s2))
            // The list has a fixed 360dp height, so the sheet keeps its size across modes; in ALL
            // mode the list is empty.
            LazyColumn(Modifier.height(360.dp)) {
                when (draft.visibility) {
                    // Group rows and friend rows are keyed by id, so a row's state stays with its
                    // item when the list reloads.
                    RecruitmentCreate.Visibility.GROUPS -> items(friends.groups, key = { it.id }) { group ->
                        GroupItemContent(group, draft, model)
                    }
                    RecruitmentCreate.Visibility.USERS -> items(friends.friends, key = { it.id }) { f ->
                        AudienceFriendItemContent(f, draft, model, friends)
                    }
                    RecruitmentCreate.Visibility.ALL -> Unit
                }
            }
        }
    }
}

/** Flip membership of [id] in an immutable id set without mutating the caller's collection. */
internal fun Set<String>.toggle(id: String): Set<String> =
    if (id in this) this - id else this + id

// 日付も選ぶ場合は日付→時刻の二段階、そうでなければ今日の時刻のみを選ぶ。
// 決定時に選んだ日時のエポック秒を onPick に渡す。
@Composable
fun DateTimeDialog(dateToo: Boolean, onDismiss: () -> Unit, onPick: (Long) -> Unit) {
    // Each step reads the device zone itself; only the conversions of the date picker's value use
    // UTC.
    val zone = ZoneId.systemDefault()
    // selDate == null means the date step is showing. For a time-only pick it starts as today, so
    // the dialog opens straight on the time picker.
    var selDate by remember { mutableStateOf<LocalDate?>(if (dateToo) null else LocalDate.now(zone)) }
    // DatePicker は UTC 0:00 のミリ秒で日付を扱う。
    val dateState = rememberDatePickerState(
        initialSelectedDateMillis = LocalDate.now(zone)
            .atStartOfDay(java.time.ZoneId.of("UTC"))
            .toInstant()
            .toEpochMilli(),
    )
    // The initial hour is the next full hour: at 14:20 it shows 15:00, and at 23:xx the modulo
    // wraps it to 0.
    val timeState = rememberTimePickerState(
        initialHour = (java.time.ZonedDateTime.now(zone).hour + 1) % 24,
        initialMinute = 0, is24Hour = true,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (selDate == null) {
                    // 日付を確定して時刻選択へ進む
                    val millis = dateState.selectedDateMillis
                    // The picker's millis are read back in UTC to get the calendar day the user
                    // tapped; reading them in a zone west of UTC would give the day before. With
                    // no selection the day falls back to today.
                    val ld = millis?.let {
                        Instant.ofEpochMilli(it).atZone(java.time.ZoneId.of("UTC")).toLocalDate()
                    } ?: LocalDate.now(zone)
                    // Setting selDate swaps the content to the time picker and the button label to
                    // "決定".
                    selDate = ld
                } else {
                    val d = selDate!!
                    // The chosen day and time are combined in the device zone, so the result is
                    // local wall-clock time.
                    val dt = d.atTime(timeState.hour, timeState.minute).atZone(zone)
                    // 時刻のみ選ぶ場合、過ぎた時刻は翌日とみなす
                    val finalDt = if (dateToo || dt.isAfter(java.time.ZonedDateTime.now(zone))) dt else dt.plusDays(1)
                    // The value is epoch seconds. A time-only pick that is already past moves to
                    // the next day: at 22:00, choosing 07:00 gives 07:00 tomorrow. With a date
                    // chosen, a past time is kept as it is.
                    onPick(finalDt.toEpochSecond())
                }
            }) { Text(if (selDate == null) "次へ" else "決定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
        text = {
            if (selDate == null) {
                // The title, the headline and the input-mode toggle are turned off so the calendar
                // fits inside the dialog body.
                DatePicker(state = dateState, title = null, headline = null, showModeToggle = false)
            } else {
                TimePicker(state = timeState)
            }
        },
    )
}

/**
 * 募集の詳細画面。地図と、案内中なら案内パネル、そうでなければ詳細シートを出す。
 * 表示している間は model を hold する。
 */
@Composable
fun DetailScreen(model: RecruitModel, friends: FriendsModel, nav: Nav, recruitId: String) {
    // The model is opened on this id and held while the screen is shown. model.detail and
    // model.room are used only when their ids match recruitId, so data from another recruitment is
    // never drawn.
    val c = Beacon.colors

    LaunchedEffect(recruitId) { model.open(recruitId) }
    // Keyed on recruitId: a new id disposes the old effect first, so the old hold is handed to the
    // result of ReleaseOnDispose before a new hold is taken.
    DisposableEffect(recruitId) {
        model.hold()
        ReleaseOnDispose(model)
    }

    val detail = model.detail?.takeIf { it.id == recruitId }
    val room = model.room?.takeIf { it.recId == recruitId }
    // Three states: null hides the where-sheet, true means the user opened it and may ask others,
    // false means it opened on someone else's question and will not ask back.
    var sheet by remember { mutableStateOf<Boolean?>(null) }
    // Saved per recruitId, so the expanded ride panel survives configuration changes but resets
    // for a different recruitment.
    var expanded by rememberSaveable(recruitId) { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }

    // sharing holds the id of the recruitment whose location is being shared, if any, and is
    // compared with recruitId below.
    val sharing by ShareService.sharing.collectAsState()

    // 他の人から居場所を聞かれたら（自分の問いでも共有中でもなければ）聞き返さない形でシートを出し、問いは消費する。
    LaunchedEffect(room?.asked) {
        // A question from someone else opens the sheet in the no-ask-back mode, unless this
        // recruitment is already being shared.
        if (room?.asked != null) {
            if (room.asked != friends.me?.id && sharing != recruitId) sheet = false
        }
        // asked is cleared afterwards so the same question is handled only once; the effect is
        // keyed on its value, so a new question triggers it again.
        room?.asked = null
    }

    Box(Modifier.fillMaxSize().background(c.mapLand), contentAlignment = Alignment.TopStart) {
        if (detail != null) {
            // payload is null when the recruitment's content cannot be read; the title then falls
            // back to a placeholder in DetailSheet.
            val payload = model.payload(detail)
            // 店の位置が分かればそこを、なければ募集のグリッドを地図の中心にする。
            val center = payload?.place?.let { it.lat to it.lng } ?: (detail.grid.lat to detail.grid.lng)
            // The viewport state is created once, so the camera starts at this center and is not
            // moved when center changes later.
            val camera = rememberMapViewportState {
                setCameraOptions {
                    // Point.fromLngLat takes longitude first, while the pair holds latitude first,
                    // hence second and then first.
                    center(Point.fromLngLat(center.second, center.first))
                    zoom(15.0)
                    pitch(50.0)
                }
            }

            // A non-null ride phase fills the screen with the map and shows RidePanel. Otherwise
            // the map is 440dp tall and DetailSheet, whose top spacer is 360dp, overlaps its
            // bottom 80dp.
            val phase = ridePhase(detail, expanded)
            MapboxMap(
                Modifier.then(if (phase != null) Modifier.fillMaxSize() else Modifier.fillMaxWidth().height(440.dp)),
                compass = mapCompassEmpty,
                scaleBar = mapScaleBarEmpty,
                mapViewportState = camera,
            ) {
                // Receives the same center and camera, so the pin sits at the camera's starting
                // point.
                DetailMapContent(detail, room, center, friends, camera, c)
            }

            if (phase != null) {
                // The callback is remembered per value of expanded and sets it to true, which can
                // change the phase computed above.
                val expand = remember(expanded) { { expanded = true } }
                // RidePanel and DetailSheet are exclusive: exactly one of them is shown, chosen by
                // the phase.
                RidePanel(model, friends, nav, detail, payload, phase, expand)
            } else {
                // onWhere opens the where-sheet with sheet = true, the mode that may ask others.
                DetailSheet(model, friends, nav, detail, payload?.title, payload?.place, payload?.dest?.name) { sheet = true }
            }

            // onAsk calls askWhere on the room only when the sheet was opened by the user. The
            // false mode, from a received question, never asks back.
            sheet?.let { asked ->
                WhereSheet(
                    rideId = detail.id,
                    spans = SPANS,
                    title = "今どこ？",
                    onAsk = remember(asked, model) { { if (asked) model.room?.askWhere() } },
                    onDismiss = remember { { sheet = null } },
                )
            }
        }

        // 地図上（ステータスバー下）の戻るボタン。
        Box(
            Modifier
                .statusBarsPadding()
                .padding(Space.s4)
                .size(48.dp)
                .clip(CircleShape)
                .background(c.surface)
                .border(1.dp, c.outline, CircleShape),
        ) {
            // The back button sits in its own circle over the map, below the status bar, whether
            // or not the detail has loaded.
            IconButton48(BeaconIcons.back, "戻る", onClick = remember<() -> Unit>(nav) { { nav.back() } })
        }
        // 主催者以外には「その他」メニューのボタンを出す。
        if (detail != null && detail.my != Recruitment.My.HOST) {
            // The "その他" button is aligned to the top end and shown only to viewers who are not the
            // host, so the host never sees the report menu.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(Space.s4)
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(c.surface)
                    .border(1.dp, c.outline, CircleShape),
            ) {
                IconButton48(BeaconIcons.more, "その他", onClick = remember { { menu = true } })
            }
        }
    }

    if (menu && detail != null) {
        // The menu needs the loaded detail; without it, setting menu to true shows nothing.
        DetailMenu(model, friends, nav, detail, onClose = remember { { menu = false } })
    }
}

// Map content of the detail screen: the beacon pin plus the live positions of its members.
@Composable
private fun MapboxMapScope.DetailMapContent(
    recruitment: Recruitment, room: LiveRoom?, pos: Pair<Double, Double>,
    friends: FriendsModel, viewport: MapViewportState, c: BeaconColors,
) {
    // The pin is placed at the same point the camera starts from: the shop's place if known, else
    // the recruitment's grid.
    ViewAnnotation(
        options = viewAnnotationOptions {
            // Longitude goes first in fromLngLat, so the pair is read in reverse.
            geometry(Point.fromLngLat(pos.second, pos.first))
            annotationAnchor { anchor(ViewAnnotationAnchor.CENTER) }
            // Overlap is allowed so the pin and the member avatars all stay visible when they
            // crowd together.
            allowOverlap(true)
        },
    ) {
        val hostId = recruitment.host.id
        // The pin gets the camera's current pitch so it can follow tilt changes; it falls back to
        // 50, the starting pitch.
        BeaconPin(
            recruitment, friends.avatar(hostId, recruitment.host.avatar),
            viewport.cameraState?.pitch ?: 50.0, rememberReducedMotion(),
        )
    }
    // Only users found in members(recruitment) get a marker; room spots for any other user id are
    // skipped.
    val members = members(recruitment)
    room?.spots?.forEach { (uid, spot) ->
        val u = members.firstOrNull { it.id == uid }
        if (u != null) {
            // key(uid) ties each annotation to its user, so a marker keeps its state when spots
            // are added, removed or reordered.
            key(uid) {
                ViewAnnotation(
                    options = viewAnnotationOptions {
                        // Spots carry separate lat and lng fields, passed longitude first.
                        geometry(Point.fromLngLat(spot.lng, spot.lat))
                        annotationAnchor { anchor(ViewAnnotationAnchor.CENTER) }
                        allowOverlap(true)
                    },
                ) {
                    // A 2dp surface-coloured ring around the 32dp avatar sets it apart from the
                    // map.
                    Box(Modifier.clip(CircleShape).background(c.surface).padding(2.dp)) {
                        Avatar(u.displayName, friends.avatar(u.id, u.avatar), 32.dp)
                    }
                }
            }
        }
    }
}

@Composable
private fun DetailMenu(
    model: RecruitModel, friends: FriendsModel, nav: Nav,
    recruitment: Recruitment, onClose: () -> Unit,
) {
    val c = Beacon.colors
    val hostName = recruitment.host.displayName
    ModalBottomSheet(onDismissRequest = onClose, containerColor = c.surface) {
        // this is the sheet's ColumnScope, passed as modalScope. The two models go in the order
        // the function declares: FriendsModel, then RecruitModel.
        detailMenuSheetContent(hostName, onClose, nav, recruitment, friends, model, c, this)
    }
}

/**
 * The close callback runs before the action, so the sheet is dismissed before navigating or
 * muting.
 */
private fun detailMenuClose(close: () -> Unit, block: () -> Unit) { close(); block() }

// Bottom sheet content of the recruitment detail menu: the post heading and its actions.
@Composable
fun detailMenuSheetContent(
  host: String, close: () -> Unit, nav: Nav, r: Recruitment,
  model: FriendsModel, recruit: RecruitModel, colors: BeaconColors, modalScope: ColumnScope,
) {
  androidx.compose.foundation.layout.Column(
    modifier = Modifier
      .padding(horizontal = Space.S6)
      .padding(bottom = Space.S8)
      .navigationBarsPadding(),
  ) {

    androidx.compose.foundation.layout.Column(
      modifier = Modifier.padding(top = Space.S2, bottom = 12.dp),
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      // The host line is always shown; the title below appears only when the payload can be read.
      Muted("${host}の募集")
      recruit.payload(r)?.let {
        Text(
          it.title,
          style = MaterialTheme.typography.titleMedium,
          color = colors.ink,
        )
      }
    }
    MenuRow(BeaconIcons.account, "${host}のプロフィール",
      onClick = { detailMenuClose(close) { nav.go(Screen.Profile(r.host.id)) } }
    )
    // Mutes the host through the friends model with true, and closes the sheet first.
    MenuRow(BeaconIcons.bellOff, "${host}の募集の通知を停止",
      onClick = { detailMenuClose(close) { model.mute(r.host.id, true) } }
    )
    Divider(modifier = Modifier.padding(vertical = Space.S2))
    // Reporting is offered only when the payload is readable, the same condition as the title
    // above.
    if (recruit.payload(r) != null) {
      MenuRow(BeaconIcons.flag, "この募集を通報", danger = true,
        onClick = { detailMenuClose(close) { nav.go(Screen.ReportPost(r.id)) } }
      )
    }
  }
}

/** Recruitment detail as a sheet in the lower part of the screen. */
@Composable
private fun DetailSheet(
    model: RecruitModel,
    friends: FriendsModel,
    nav: Nav,
    recruitment: Recruitment,
    title: String?,
    place: Place?,
    dest: String?,
    onWhere: () -> Unit,
) {
    // Renders the detail as a sheet over the map, with the title and place passed in from the
    // payload.
    val c = Beacon.colors
    val mine = recruitment.my
    // Host status comes from the viewer's relation to the recruitment, not from comparing ids.
    val host = mine == Recruitment.My.HOST
    // Joinable states.
    val openable = recruitment.status == Recruitment.Status.OPEN || recruitment.status == Recruitment.Status.MATCHED
    val isRide = recruitment.kind == Recruitment.Kind.OFFER_RIDE

    // The 360dp spacer leaves the top of the 440dp map uncovered; the sheet overlaps its bottom
    // 80dp.
    Column(Modifier.fillMaxSize()) {
        // Empty space above the sheet.
        Spacer(Modifier.height(360.dp))
        Column(
            Modifier.fillMaxSize()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(c.surface)
                .border(1.dp, c.outline, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .navigationBarsPadding()
                .padding(horizontal = Space.s6),
        ) {
            // The body scrolls within the remaining height, while DetailAction stays fixed below
            // it.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = Space.s6),
                verticalArrangement = Arrangement.spacedBy(Space.s4),
            ) {
            // Status chip, host and title.
            Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    StatusChip(recruitment)
                    Muted(recruitment.host.displayName)
                }
                // A missing title is shown as a muted placeholder.
                Text(title ?: "読めない募集", style = MaterialTheme.typography.headlineMedium,
                    color = if (title != null) c.ink else c.inkMuted)
            }

            // Facts shows the start text, seats or headcount, and the deadline.
            Facts(recruitment)

            // The place, if any, as a place row.
            place?.let { PlaceRow(it) }
            // The destination as plain text.
            dest?.let {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
                    Icon(BeaconIcons.flag, contentDescription = null, tint = c.ink, modifier = Modifier.size(20.dp))
                    Text(it, style = MaterialTheme.typography.bodyLarge, color = c.ink, modifier = Modifier.weight(1f))
                }
            }

            // Participants can be managed only by the host, and only while the status is OPEN or
            // MATCHED.
            Participants(model, friends, recruitment, manage = host && openable)

            // Action row: only for the host and approved members, while the
            // recruitment is joinable or past matching.
            val canInteract = host || mine == Recruitment.My.APPROVED
            // MATCHED is both openable and chat phase. For an EXPIRED or CANCELLED recruitment the
            // action row is hidden even for the host.
            val inChatPhase = recruitment.status == Recruitment.Status.MATCHED ||
                recruitment.status == Recruitment.Status.ACTIVE ||
                recruitment.status == Recruitment.Status.DONE
            if (canInteract && (openable || inChatPhase)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
                    // Chat appears only once the recruitment has matched, including ACTIVE and
                    // DONE.
                    if (inChatPhase) {
                        ActionButton(BeaconIcons.chat, "チャット") { openChat(nav, recruitment) }
                    }
                    // Location sharing is not offered on ride offers.
                    if (locOpen(recruitment) && !isRide) {
                        ActionButton(BeaconIcons.where, "今どこ？", onClick = onWhere)
                    }
                    // A ride offer's driver entry, for everyone but the host.
                    if (isRide && !host) {
                        // For ride offers a non-host gets the driver entry instead of location
                        // sharing.
                        ActionButton(BeaconIcons.car, "運転する人") { openDriverProfile(nav, recruitment) }
                    }
                    // Inviting is offered only while the recruitment is still openable.
                    if (openable) ActionButton(BeaconIcons.addFriend, "誘う") { addFriendFrom(nav, recruitment) }
                    // Calendar export, only when a start time is set.
                    val ctx = LocalContext.current
                    // The calendar entry needs a start time. It falls back to "募集" for an
                    // unreadable title and passes endsAt and the place name, which may be null.
                    recruitment.startsAt?.let { at -> ActionButton(BeaconIcons.calendar, "カレンダー") { addToCalendar(ctx, title ?: "募集", at, recruitment.endsAt, place?.name) } }
                }
            }
            // The model's error sits at the end of the scrolling body, above the main action.
            ErrorLine(model.error)
            }
            // The main action sits below the scrolling body.
            Box(Modifier.padding(vertical = Space.s4), contentAlignment = Alignment.TopStart) {
                // openable is passed as canCancel, so withdrawing, leaving and joining are offered
                // only in OPEN or MATCHED.
                DetailAction(model, recruitment, host, openable, isRide)
            }
        }
    }
}

private fun addFriendFrom(nav: Nav, r: Recruitment) { nav.go(Screen.InviteFriends(r.id)) }

/**
 * The when takes the first branch that matches, so order matters. An OPEN host gets withdraw, a
 * MATCHED host gets done, and a MATCHED ride host gets depart. An ACTIVE host gets done through
 * the active check. Non-hosts see nothing outside OPEN and MATCHED.
 */
@Composable
private fun DetailAction(model: RecruitModel, r: Recruitment, isOwner: Boolean, canCancel: Boolean, offer: Boolean) {
    val active = r.status == Recruitment.Status.ACTIVE
    val context = LocalContext.current
    // 出発と同時に位置の共有を始める。
    val share = rememberShareStarter { model.startRide(); ShareService.start(context, r.id, 0L) }
    when {
        // The depart button runs the share starter, which calls startRide and then starts
        // ShareService for this recruitment with 0L.
        offer && isOwner && r.status == Recruitment.Status.MATCHED ->
            PrimaryButton(BeaconIcons.car, "迎えに出発", busy = model.busy, onClick = share)
        // This excludes OPEN, so an OPEN host falls to the withdraw branch. A MATCHED ride host
        // never reaches it, because the depart branch comes first.
        isOwner && (canCancel || active) && r.status != Recruitment.Status.OPEN ->
            PrimaryButton(BeaconIcons.check, "完了", busy = model.busy, onClick = { model.done() })
        isOwner && canCancel ->
            PrimaryButton(BeaconIcons.close, "取り下げ", busy = model.busy, onClick = { model.cancel() })
        // This stops the member branches once the recruitment is no longer OPEN or MATCHED.
        !canCancel -> Unit
        // Applicants and approved members get the same leave button.
        r.my in setOf(Recruitment.My.APPLIED, Recruitment.My.APPROVED) ->
            PrimaryButton(BeaconIcons.close, "参加をやめる", busy = model.busy, onClick = { model.leave() })
        // Join is shown only to viewers with no relation yet or who left before. It is disabled
        // once deadlineAt is not after now(), both in epoch seconds. A viewer with any other
        // relation value gets no button.
        r.my == null || r.my == Recruitment.My.LEFT ->
            PrimaryButton(BeaconIcons.check, if (offer) "乗せて" else "参加",
                enabled = r.deadlineAt > now(), busy = model.busy, onClick = { model.join() })
    }
}

@Composable
private fun StatusChip(rec: Recruitment) {
    val c = Beacon.colors
    // The when covers every status. The three live states get a filled chip and the three ended
    // states get a muted one.
    val (label, filled) = when (rec.status) {
        Recruitment.Status.OPEN -> "募集中" to true
        Recruitment.Status.MATCHED -> "成立" to true
        Recruitment.Status.ACTIVE -> "実施中" to true
        Recruitment.Status.DONE -> "完了" to false
        Recruitment.Status.CANCELLED -> "取り下げ" to false
        Recruitment.Status.EXPIRED -> "不成立" to false
    }
    Box(
        Modifier.height(24.dp).clip(RoundedCornerShape(8.dp))
            .background(if (filled) c.primaryContainer else c.surfaceContainer)
            .padding(horizontal = Space.s2),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (filled) c.onPrimaryContainer else c.inkMuted,
        style = MaterialTheme.typography.labelMedium) }
}

@Composable
private fun Facts(r: Recruitment) {
    // Ride offers show free seats, capacity minus approved: a capacity of 4 with 1 approved shows
    // "3". Other kinds show "1 / 4".
    FactRow(listOf(
        "時刻" to startText(r),
        if (r.kind == Recruitment.Kind.OFFER_RIDE) "空席" to (r.capacity - r.approvedSeats).toString()
        else "人数" to "${r.approvedSeats} / ${r.capacity}",
        "締切" to timeText(r.deadlineAt),
    ))
}

// Draws the participant list of a recruitment: one row per participant, with an
// avatar, and with approve, reject or remove actions when the viewer may manage it.
@Composable
private fun Participants(
    model: RecruitModel,
    friends: FriendsModel,
    event: Recruitment,
    manage: Boolean,
) {
    val list = event.participants.orEmpty()
    // With no participants, or a null list, nothing is drawn, not even an empty column.
    if (list.isEmpty()) return
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        list.forEach { p ->
            ListRow(
                title = p.displayName,
                height = 64.dp,
                leading = {
                    Avatar(
                        name = p.displayName,
                        bitmap = friends.avatar(p.id, p.avatar),
                        size = 40.dp,
                    )
                },
                trailing = {
                    if (manage) {
                        // Applicants get approve and reject; any other participant gets only
                        // remove.
                        if (p.status == Participant.Status.APPLIED) {
                            RoundButton(BeaconIcons.check, "承認", tone = 0) { model.approve(p.id) }
                            RoundButton(BeaconIcons.close, "断る", tone = 1) { model.reject(p.id) }
                        } else {
                            RoundButton(BeaconIcons.close, "外す", tone = 1) { model.remove(p.id) }
                        }
                    } else if (p.status == Participant.Status.APPLIED) {
                        // Viewers who cannot manage see only an "応募中" marker on applicants.
                        Muted("応募中")
                    }
                },
            )
        }
    }
}

@Composable
fun NearSheet(model: RecruitModel, friendsModel: FriendsModel, nav: Nav, modifier: Modifier) {
    val colors = Beacon.colors
    // open のみ。
    val recruits = model.recruitments.filter { it.status == Recruitment.Status.OPEN }
    // Official events are listed after the open recruitments, and both count toward the total.
    val officials = friendsModel.officialEvents
    val total = recruits.size + officials.size
    // Saved across configuration changes, so the sheet stays open or closed after rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    // Nothing is drawn when there is nothing nearby. The state above is remembered before this
    // return, so it keeps its slot when entries come back.
    if (total == 0) return
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Space.S4, vertical = 0.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(colors.surface)
            .border(1.dp, colors.outline, RoundedCornerShape(28.dp)),
        horizontalAlignment = Alignment.Start,
    ) {
        // The whole 56dp header toggles the list, and its click label reads "閉じる" or "開く"
        // depending on the current state.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clickable(onClickLabel = if (open) "閉じる" else "開く") { open = !open }
                .padding(horizontal = Space.S6),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.S2),
        ) {
            Text("近くの募集", style = MaterialTheme.typography.titleMedium, color = colors.ink, modifier = Modifier.weight(1f))
            Muted(total.toString())
        }
        // The list height is 64dp times min(total, 3): 5 entries give 192dp with scrolling, and 2
        // entries give 128dp.
        if (open) {
            // Shows at most three rows before scrolling.
            LazyColumn(modifier = Modifier.height((64 * minOf(total, 3)).dp)) {
                // Recruitments and official events share one LazyColumn, so their ids must not
                // collide, because LazyColumn rejects duplicate keys.
                items(recruits, key = { it.id }) { RecruitItem(it, model, friendsModel, nav) }
                items(officials, key = { it.id }) { OfficialEventItem(it, friendsModel, nav) }
            }
        }
    }
}

@Composable
internal fun RecRow(model: RecruitModel, friendsModel: FriendsModel, recruitment: Recruitment, trailing: String? = null, onClick: () -> Unit) {
    // An unreadable payload falls back to the host's name as the row title.
    val p = model.payload(recruitment)
    // A null trailing text falls back to the recruitment's start text in the subtitle.
    ListRow(
        title = p?.title ?: recruitment.host.displayName,
        height = 64.dp,
        onClick = onClick,
        leading = { recRowIcon(recruitment, friendsModel) },
        trailing = { recRowSubtitle(trailing, recruitment) },
    )
}

// Leading content of a recruit row: a kind tile for ride offers, the host's avatar otherwise.
@Composable
internal fun recRowIcon(recruitment: Recruitment, model: FriendsModel) =
    if (recruitment.kind == Recruitment.Kind.OFFER_RIDE)
        /**
         * Every non-ride kind takes the avatar branch below, which passes no availability,
         * so a recruit row never shows the host's presence.
         */
        KindTile(true)
    else
        Avatar(
            recruitment.host.displayName,
            model.avatar(recruitment.host.id, recruitment.host.avatar),
            40.dp,
        )

// Subtitle of a recruit row; falls back to the start text when no text is given.
@Composable
internal fun RowScope.recRowSubtitle(s: String?, recruitment: Recruitment) = Muted(s ?: startText(recruitment))

@Composable
fun ScheduleScreen(r: RecruitModel, f: FriendsModel, nav: Nav, bottom: PaddingValues) {
    val colors = Beacon.colors
    // Saved, so the upcoming or past tab survives configuration changes.
    var past by rememberSaveable { mutableStateOf(false) }
    // The schedule is loaded once each time the screen enters composition.
    LaunchedEffect(Unit) { r.loadSchedule() }
    // These three statuses count as past; every other status counts as upcoming.
    val terminal = setOf(Recruitment.Status.DONE, Recruitment.Status.CANCELLED, Recruitment.Status.EXPIRED)
    // Upcoming shows non-terminal entries oldest first; past shows terminal entries newest first.
    val rows = r.schedule.filter { (it.status in terminal) == past }
        .sortedBy { it.startsAt ?: it.createdAt }.let { if (past) it.reversed() else it }
    val zone = ZoneId.systemDefault()
    // groupBy keeps the order in which days first appear, so upcoming sections run from the
    // earliest day and past sections from the latest.
    val grouped = rows.groupBy { Instant.ofEpochSecond(it.startsAt ?: it.createdAt).atZone(zone).toLocalDate() }
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.surface)
            .statusBarsPadding(),
    ) {
        TopBar("予定")
        Box(Modifier.padding(horizontal = Space.S4)) {
            // Index 1 selects the past tab.
            Segmented(listOf(null to "予定された募集", null to "過去の募集"), if (past) 1 else 0, { past = it == 1 })
        }
        LazyColumn(contentPadding = bottom) {
            for ((day, items) in grouped) {
                // The header key joins the day's text with the tab flag, so headers never share
                // keys between the two tabs.
                item(key = "${day}$past") { SectionLabel(dayLabel(day)) }
                // Each row's trailing text comes from myLabel, which marks hosted, matched or
                // applied entries before falling back to the time.
                items(items, key = { it.id }) { row ->
                    RecRow(r, f, row, myLabel(row)) { nav.go(Screen.Detail(row.id)) }
                }
            }
        }
    }
}

/**
 * "M/d" has no zero padding: the fifth of March reads "3/5". whenText uses it as well.
 */
private val md = DateTimeFormatter.ofPattern("M/d")
/**
 * Unlike whenText, this also labels yesterday, because past notifications and schedule entries
 * need it.
 */
private fun dayLabel(d: LocalDate): String {
    val today = LocalDate.now(ZoneId.systemDefault())
    return when (d) {
        today -> "今日"
        today.plusDays(1) -> "明日"
        today.minusDays(1) -> "昨日"
        else -> md.format(d)
    }
}

/**
 * The first match wins: hosting beats a matched status, and a matched status beats having applied.
 * Otherwise the row shows the start time, or the creation time if there is none.
 */
internal fun myLabel(r: Recruitment): String =
    when {
        r.my == Recruitment.My.HOST -> "主催"
        r.status == Recruitment.Status.MATCHED || r.status == Recruitment.Status.ACTIVE -> "成立"
        r.my == Recruitment.My.APPLIED -> "応募中"
        else -> timeText(r.startsAt ?: r.createdAt)
    }

@Composable
fun NotificationsScreen(r: RecruitModel, f: FriendsModel, nav: Nav, bottom: PaddingValues) {
    // Runs once each time the screen enters composition; refresh and readAll run one after the
    // other in the same coroutine.
    LaunchedEffect(Unit) { // refresh and mark everything read on open
        r.refresh()
        r.readAll()
    }
    val today = LocalDate.now(ZoneId.systemDefault())
    // Splits by the local date of createdAt; partition keeps the model's order within each part.
    val (todayN, earlier) =
        r.notifications.partition {
            java.time.Instant.ofEpochSecond(it.createdAt).atZone(ZoneId.systemDefault()).toLocalDate() == today
        }
    Column(Modifier.fillMaxSize().background(Beacon.colors.surface).statusBarsPadding()) {
        TopBar("通知")
        LazyColumn(contentPadding = bottom) {
            // Each section and its header appear only when the section has entries.
            if (todayN.isNotEmpty()) {
                item(content = todaySectionLabel)
                items(todayN, key = { it.id }) { n ->
                    NoticeRow(r, f, nav, n)
                }
            }
            if (earlier.isNotEmpty()) {
                item(content = earlierSectionLabel)
                items(earlier, key = { it.id }) { n ->
                    NoticeRow(r, f, nav, n)
                }
            }
        }
    }
}

@Composable
internal fun NoticeRow(recruitModel: RecruitModel, friendsModel: FriendsModel, nav: Nav, n: Notification) {
    val colors = Beacon.colors
    // A notice without an actor passes an empty name to noticeText.
    val actorName = n.actor?.displayName ?: ""
    val eventTitle =
        n.recruitment?.let { recruitModel.payload(it.id, it.payload, it.contentKey)?.title }
            ?: n.officialEvent?.title
            ?: "募集"
    // When noticeText returns null for a notice, the row is not drawn at all.
    val text = noticeText(n.type, actorName, eventTitle) ?: return
    val report = n.report
    // A notice is tappable where it can go somewhere: a report card, a recruit, an official event,
    // the requests inbox or a profile. Moderation notices without a report lead nowhere and show the app icon.
    val isModeration = n.type.startsWith("report_") || n.type == "suspension_lifted"
    // The order decides the target. A notice with a report always opens its result; a moderation
    // notice without one goes nowhere. A friend request opens the requests inbox before the
    // actor's profile is considered.
    val destination = when {
        // The first argument is true only for "report_actioned". The subject text comes from
        // reportWhat and the time from the report itself.
        report != null -> Screen.ReportResult(n.type == "report_actioned", reportWhat(report), report.createdAt)
        isModeration -> null
        n.recruitment != null -> Screen.Detail(n.recruitment!!.id)
        n.officialEvent != null -> Screen.OfficialEvent(n.officialEvent!!.id)
        n.type == "friend_request" -> Screen.Requests
        n.actor != null -> Screen.Profile(n.actor!!.id)
        else -> null
    }
    // The row is clickable only when there is a destination, so rows that lead nowhere give no tap
    // feedback.
    Row(
        Modifier.fillMaxWidth().height(72.dp).let { m -> if (destination != null) m.clickable { nav.go(destination) } else m }.padding(horizontal = Space.s4),
        horizontalArrangement = Arrangement.spacedBy(Space.s4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val actor = n.actor
        // Moderation notices show the tinted app icon even when they have an actor; other notices
        // show the actor's avatar, or a bell when there is none.
        if (isModeration) {
            IconTile(BeaconIcons.beacon, tinted = true, size = 48.dp)
        } else if (actor != null) {
            Avatar(actor.displayName, friendsModel.avatar(actor.id, actor.avatar), size = 48.dp)
        } else {
            IconTile(BeaconIcons.bell, size = 48.dp)
        }
        Text(text, color = colors.ink, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        val day = Instant.ofEpochSecond(n.createdAt).atZone(ZoneId.systemDefault()).toLocalDate()
        // Notices from today show only their time; older ones show a day label such as "昨日" or
        // "3/5".
        Muted(if (day == LocalDate.now()) timeText(n.createdAt) else dayLabel(day))
        // The 8dp dot marks notices not yet read.
        if (!n.read) Box(Modifier.size(8.dp).clip(CircleShape).background(colors.primary))
    }
}

/**
 * The when covers all three report kinds, so each result names its target in the matching form.
 */
private fun reportWhat(r: NotificationReport): String = when (r.kind) {
    NotificationReport.Kind.USER -> r.targetName
    NotificationReport.Kind.MESSAGE -> "${r.targetName}のメッセージ"
    NotificationReport.Kind.RECRUITMENT -> "${r.targetName}の募集"
}

// Invitation screen: lists my recruitments the given user can be invited to and lets the user
// start a draft for that user.
@Composable
fun InviteScreen(r: RecruitModel, f: FriendsModel, nav: Nav, userId: String) {
    val colors = Beacon.colors
    // The name comes from the friend list first, then from f.profile, and is otherwise empty,
    // which leaves titles such as "を誘う".
    val name = f.friends.firstOrNull { it.id == userId }?.displayName ?: f.profile?.displayName ?: ""
    LaunchedEffect(Unit) { r.refresh() }
    Column(Modifier.fillMaxSize().background(colors.surface).systemBarsPadding()) {
        TopBar("${name}を誘う", onBack = { nav.back() })
        LazyColumn(Modifier.weight(1f)) {
            // invitable is read while the list is built, so it follows the model's state at each
            // recomposition.
            val invitable = r.invitable()
            // Ids must be unique, since LazyColumn rejects duplicate keys; keying by id also keeps
            // each row's state attached to its recruitment when the list changes.
            items(invitable, key = { it.id }) { recruitment ->
                val title = r.payload(recruitment)?.title ?: "\u52df\u96c6"
                // Ride offers get the car tile and other kinds the beacon tile, with the start
                // text shown before the invite button.
                ListRow(title, 64.dp, leading = { KindTile(recruitment.kind == Recruitment.Kind.OFFER_RIDE) }) {
                    Muted(startText(recruitment))
                    // The invite action is remembered per model, recruitment, user and nav, so it
                    // is rebuilt only when one of them changes.
                    RoundButton(BeaconIcons.addFriend, "\u8a98\u3046", 2, remember(r, recruitment, userId, nav) { InviteSendAction(r, recruitment, userId, nav) })
                }
            }
        }
        ErrorLine(r.error)
        Box(Modifier.padding(Space.S6)) {
            PrimaryButton(BeaconIcons.beacon, "${name}だけに募集") {
                // Starts a draft for this user and then opens Create with nav.replace rather than
                // nav.go.
                r.newDraft(userId); nav.replace(Screen.Create)
            }
        }
    }
}

// Lists friends who are neither host nor participant of the opened recruitment.
@Composable
fun InviteFriendsScreen(model: RecruitModel, friendsModel: FriendsModel, nav: Nav, recId: String) {
  val c = Beacon.colors
  // Nothing is drawn until the opened detail matches recId.
  val r = model.detail?.takeIf { it.id == recId } ?: return
  // The host is added to the participant ids, so the host is never offered as an invitee.
  val participantIds = (r.participants ?: emptyList()).map { it.id }.toSet() + r.host.id
  Column(
    Modifier.fillMaxSize().background(c.surface).systemBarsPadding(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    TopBar("誘う", nav::back)
    LazyColumn(Modifier.weight(1f)) {
      val candidates = friendsModel.friends.filter { it.id !in participantIds }
      // Items are indexed by position but keyed by friend id, so rows keep their state when the
      // list changes.
      items(candidates.size, key = { candidates[it].id }) { i ->
        val f = candidates[i]
        // InviteAvatar returns a composable lambda, which is called at once inside the leading
        // slot.
        ListRow(f.displayName, 64.dp, leading = { InviteAvatar(f, friendsModel)() }) {
          RoundButton(BeaconIcons.addFriend, "\u8a98\u3046", 2, remember(model, r, f, nav) { InviteAction(model, r, f, nav) })
        }
      }
    }
    ErrorLine(model.error)
  }
}

/**
 * Composable lambdas held in top-level values are single instances, so passing them as slot
 * content reuses the same lambda on every recomposition.
 */
val groupIconTile: @Composable () -> Unit = { IconTile(BeaconIcons.group) }

val stopText: @Composable RowScope.() -> Unit = { Text("やめる") }

/**
 * The empty compass and scale-bar slots, passed to MapboxMap in DetailScreen, hide those ornaments
 * on the detail map.
 */
val mapCompassEmpty: @Composable MapCompassScope.() -> Unit = {}

val mapScaleBarEmpty: @Composable MapScaleBarScope.() -> Unit = {}

/**
 * Headers for the today and earlier sections of NotificationsScreen; they are added without keys.
 */
val todaySectionLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("今日") }

val earlierSectionLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("それ以前") }

val ownRecruitSectionLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("自分の募集") }
