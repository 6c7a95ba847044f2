/*
 * Builds the signed-in user's own screens: a bottom sheet for setting availability status and how
 * long it lasts, profile editing for regular and official accounts, the settings list with its
 * detail pages, and two-step authentication setup. Each composable reads state from FriendsModel
 * (or the friends model held by LoginModel), changes it through calls such as setState,
 * saveProfile and enableTotp, and moves between screens through Nav. In the sheet, status cards
 * and preset chips send a change at once. A MutableState flag owned by MeSheet opens the time
 * dialog, whose picked epoch second goes back through setState. All end times are epoch seconds in
 * the device's default zone.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package app.beacon.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beacon.FriendsModel
import app.beacon.HANDLE_RULE
import app.beacon.LoginModel
import app.beacon.core.api.models.Availability
import app.beacon.core.api.models.AvailabilityValue
import app.beacon.core.api.models.Me
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.BeaconColors
import app.beacon.ui.theme.Space

/** Text button labels: 決定 (confirm) / やめる (cancel). */
internal val confirmButtonLabel: @Composable RowScope.() -> Unit = { Text("決定") }
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("やめる") }

/**
 * Slot lambdas that each draw one icon inside IconTile.
 */
internal val medalIcon: @Composable () -> Unit = { IconTile(BeaconIcons.medal) }
internal val carIcon: @Composable () -> Unit = { IconTile(BeaconIcons.car) }
internal val infoIcon: @Composable () -> Unit = { IconTile(BeaconIcons.info) }
internal val versionText: @Composable RowScope.() -> Unit = { Muted("1.0.1") }
internal val downloadIcon: @Composable () -> Unit = { IconTile(BeaconIcons.download) }
/**
 * Unlike the tiles, this and the chevron below draw a bare 20dp muted icon and are typed for a
 * RowScope trailing slot.
 */
internal val externalLinkIcon: @Composable RowScope.() -> Unit =
    { Icon(BeaconIcons.external, null, Modifier.size(20.dp), Beacon.colors.inkMuted) }
internal val chevronIcon: @Composable RowScope.() -> Unit =
    { Icon(BeaconIcons.chevron, null, Modifier.size(20.dp), Beacon.colors.inkMuted) }
internal val accountIcon: @Composable () -> Unit = { IconTile(BeaconIcons.account) }
internal val passkeyIcon: @Composable () -> Unit = { IconTile(BeaconIcons.passkey) }
internal val shieldIcon: @Composable () -> Unit = { IconTile(BeaconIcons.shield) }
internal val loginIcon: @Composable () -> Unit = { IconTile(BeaconIcons.login) }
internal val phoneIcon: @Composable () -> Unit = { IconTile(BeaconIcons.phone) }

private const val SUPPORT = "support@mail.example"

/**
 * Draws nothing while the profile is not loaded, because the header needs me. The dialog flag
 * lives here, outside the sheet content, so the time dialog draws above the sheet and the content
 * only raises the flag. The flag uses remember, not rememberSaveable, so it is lost when the state
 * is recreated.
 */
@Composable
fun MeSheet(model: FriendsModel, nav: Nav, onDismiss: () -> Unit) {
    val c = Beacon.colors
    val me = model.me ?: return
    val timeDialog = remember { mutableStateOf(false) }
    // The current availability. Either its status or its until may be null, and it feeds both the
    // sheet and the picked-time handler.
    val mine = model.myState

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = c.surface) {
        MeSheetContent(onDismiss, nav, me, model, mine, c, timeDialog)
    }

    // The time picker is shown on top of the sheet while the flag is set.
    if (timeDialog.value) {
        val onDismissDialog: () -> Unit = remember { { timeDialog.value = false } }
        // Keyed on model and mine, so the handler holds the status read in this composition. After
        // the status changes, a new handler is built that sends the new status with the picked
        // time.
        val onTimePicked: (Long) -> Unit = remember(model, mine) {
            { startsAt ->
                MeSheetTimePicked(model, mine, timeDialog, startsAt)
            }
        }
        TimeDialog(onDismissDialog, onTimePicked)
    }
}

/**
 * Closes the sheet first, then navigates. The header and every menu row go through this.
 */
private fun sheetGo(onDismiss: () -> Unit, nav: Nav, screen: Screen) {
    onDismiss(); nav.go(screen)
}

private fun sheetSetFlag(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

// Tapping the active card clears the status; another card sends it with the current until.
private fun sheetPickStatus(active: Boolean, model: FriendsModel, status: AvailabilityValue.Status, value: AvailabilityValue?) {
    // Example: with status A active, tapping A sends (null, null), which clears both status and
    // end time. Tapping B sends (B, current until), so an end time already set carries over. With
    // no current value, until goes as null.
    if (active) model.setState(null, null) else model.setState(status, value?.until)
}

/**
 * Changes only the end time and resends the current status. When no status is set, status goes as
 * null with the new until.
 */
private fun sheetPickUntil(value: AvailabilityValue?, model: FriendsModel, until: Long) {
    model.setState(value?.status, until)
}

/**
 * Lowers the flag first so the dialog closes, then sends the current status with the picked epoch
 * second.
 */
private fun MeSheetTimePicked(model: FriendsModel, mine: AvailabilityValue?, dialog: MutableState<Boolean>, until: Long) {
    dialog.value = false
    model.setState(mine?.status, until)
}

/**
 * プロフィールシート:
 * - ヘッダのタップでプロフィールへ
 * - 状態セレクタ + 「いつまで」
 * - メニューは編集→QR→公式案内→招待→設定
 */
@Composable
internal fun ColumnScope.MeSheetContent(
    dismiss: () -> Unit,
    nav: Nav,
    me: Me,
    model: FriendsModel,
    value: AvailabilityValue?,
    colors: BeaconColors,
    picker: MutableState<Boolean>,
) {
    // Four sections stacked 20dp apart: header, status cards, end-time chips, then the error line
    // and menu. navigationBarsPadding keeps the last menu row above the system bar.
    Column(
        modifier = Modifier.padding(horizontal = Space.S6).padding(bottom = Space.S6).navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // ヘッダ: アバター+名前+@handle をタップでプロフィールへ
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable { sheetGo(dismiss, nav, Screen.Profile(me.id)) },
            horizontalArrangement = Arrangement.spacedBy(Space.S4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar gets a status only when one is set. A status without an end time passes 0
            // as until.
            Avatar(
                me.displayName,
                model.avatar(me.id, me.avatarUrl),
                size = 56.dp,
                availability = value?.status?.let { Availability(it.toAvailability(), value.until ?: 0L) },
            )
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(Space.S2),
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(me.displayName, style = MaterialTheme.typography.titleLarge, color = colors.ink, maxLines = 1)
                Muted("@${me.handle}")
            }
            Icon(BeaconIcons.chevron, null, Modifier.size(20.dp), tint = colors.inkMuted)
        }

        // 状態セレクタ(選択で直接送信)
        Row(
            modifier = Modifier.semantics { contentDescription = "状態" },
            horizontalArrangement = Arrangement.spacedBy(Space.S3),
            verticalAlignment = Alignment.Top,
        ) {
            // One card per Status entry, each with equal weight so the cards share the row evenly.
            // Adding an entry adds a card.
            AvailabilityValue.Status.entries.forEach { status ->
                val s = status.toAvailability()
                // A card is active only when it equals the current status. So at most one card is
                // active, and none is when value or its status is null.
                val active = value?.status == status
                val fill = stateFill(s)
                // The active card is drawn on the plain surface with a 2dp border in its state
                // colour; the others use surfaceContainer. active is passed to the click so
                // tapping the active card clears the status instead of resending it.
                Column(
                    modifier = Modifier.weight(1f).height(96.dp).clip(RoundedCornerShape(20.dp))
                        .background(if (active) colors.surface else colors.surfaceContainer)
                        .then(
                            if (active) Modifier.border(2.dp, fill, RoundedCornerShape(20.dp))
                            else Modifier,
                        )
                        .clickable(role = Role.RadioButton) { sheetPickStatus(active, model, status, value) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(Space.S2, Alignment.CenterVertically),
                ) {
                    Box(
                        modifier = Modifier.size(40.dp).clip(CircleShape).background(fill),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(stateIcon(s), null, Modifier.size(20.dp), tint = stateOn(s))
                    }
                    Text(stateLabel(s), style = MaterialTheme.typography.labelLarge, color = colors.ink)
                }
            }
        }

        // いつまで: プリセット(1時間/今日中)、それ以外の時刻、ピッカー
        Column(
            verticalArrangement = Arrangement.spacedBy(Space.S2),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("いつまで", style = MaterialTheme.typography.labelMedium, color = colors.inkMuted)
            // The current end time in epoch seconds, or null when none is set.
            val until = value?.until
            // 1時間後の前後90の幅を「1時間」とみなす
            val is1h = until != null && until >= hoursLater(1) - 90 && until <= hoursLater(1) + 90
            // Example with now = T: an until of T+3660 lights 1時間, and T+3720 does not. 今日中 lights
            // only on exact equality with today's 23:59:00 local. A picker choice of 23:59 today
            // therefore lights it too.
            val isEod = until != null && until == endOfToday()
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(Space.S2),
                verticalAlignment = Alignment.Top,
            ) {
                // Each preset computes its time at the moment of the tap, not at composition.
                Chip("1時間", on = is1h) { sheetPickUntil(value, model, hoursLater(1)) }
                Chip("今日中", on = isEod) { sheetPickUntil(value, model, endOfToday()) }
                // A custom chip appears, shown as on, only for an end time that matches neither
                // preset. Tapping it reopens the picker rather than clearing the time.
                if (until != null && !is1h && !isEod) {
                    Chip(timeText(until), on = true) { sheetSetFlag(picker, true) }
                }
                // The clock chip has no label, so Chip gives it its own spoken description.
                Chip(null, false, BeaconIcons.clock) { sheetSetFlag(picker, true) }
            }
        }

        // エラーはインラインで表示
        ErrorLine(model.error)

        // メニュー + セパレータ
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Divider(Modifier.padding(bottom = Space.S2))
            MenuRow(
                BeaconIcons.edit,
                "プロフィールを編集",
            ) { sheetGo(dismiss, nav, Screen.ProfileEdit) }
            MenuRow(BeaconIcons.qr, "QRコード") { sheetGo(dismiss, nav, Screen.Qr(false)) }
            MenuRow(BeaconIcons.star, "公式案内") { sheetGo(dismiss, nav, Screen.Officials) }
            // The navigation run on tap also closes the sheet, like the menu rows around it.
            InviteRow(model, "招待", false) { sheetGo(dismiss, nav, Screen.Invites) }
            MenuRow(BeaconIcons.gear, "設定") { sheetGo(dismiss, nav, Screen.Settings) }
        }
    }
}

/**
 * A pill button. The outer 48dp box is the touch target and holds the click and semantics; the
 * inner 40dp row draws the pill. on swaps the ink and surface colours between pill and content. An
 * icon and a label may both show, icon first.
 */
@Composable
private fun Chip(label: String?, on: Boolean, icon: androidx.compose.ui.graphics.vector.ImageVector? = null, onClick: () -> Unit) {
    // An icon-only chip still needs a spoken description
    Box(Modifier.height(48.dp).clickable(role = Role.Button, onClick = onClick).semantics { if (label == null) contentDescription = "時刻を選ぶ" }, contentAlignment = Alignment.Center) {
        Row(
            Modifier
                .height(40.dp)
                .clip(CircleShape)
                .background(if (on) Beacon.colors.ink else Beacon.colors.surfaceContainer)
                .padding(horizontal = Space.s4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val fg = if (on) Beacon.colors.surface else Beacon.colors.ink
            if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = fg)
            if (label != null) Text(label, style = MaterialTheme.typography.labelLarge, color = fg)
        }
    }
}

/**
 * Opens on the next full hour in 24-hour mode, so at 23:xx it starts at 0. The state holds only
 * hour and minute, so the date is chosen when OK is pressed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeDialog(onDismiss: () -> Unit, onPick: (Long) -> Unit) {
    val now = rememberTimePickerState(initialHour = (java.time.LocalTime.now().hour + 1) % 24, initialMinute = 0, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val z = java.time.ZoneId.systemDefault()
                var t = java.time.ZonedDateTime.now(z).withHour(now.hour).withMinute(now.minute).withSecond(0)
                // A time that has already passed today means the same time tomorrow
                if (!t.isAfter(java.time.ZonedDateTime.now(z))) t = t.plusDays(1)
                onPick(t.toEpochSecond())
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
        text = { TimePicker(state = now) },
    )
}

/**
 * Now plus h hours in epoch seconds; h = 1 adds 3600. Each call reads the clock anew, so the two
 * bounds above can differ by the time between the calls.
 */
private fun hoursLater(h: Long): Long = System.currentTimeMillis() / 1000 + h * 3600

/**
 * Today at 23:59:00 in the default zone as epoch seconds. The 今日中 chip both sends this value and
 * compares against it exactly.
 */
private fun endOfToday(): Long {
    val z = java.time.ZoneId.systemDefault()
    return java.time.ZonedDateTime.now(z).withHour(23).withMinute(59).withSecond(0).withNano(0).toEpochSecond()
}

// Draws the profile editing screen: the editable name, handle and bio fields, the top bar
// with its save button, and the rows that link to badges and the car.
@Composable
fun ProfileEditScreen(model: FriendsModel, nav: Nav) {
    val c = Beacon.colors
    // Returns before drawing while the profile is not loaded. The drafts start from the loaded
    // profile and survive configuration changes; they are seeded only once, so a later change to
    // me does not reset them.
    val me = model.me ?: return
    var name by rememberSaveable { mutableStateOf(me.displayName) }
    var handle by rememberSaveable { mutableStateOf(me.handle) }
    var bio by rememberSaveable { mutableStateOf(me.bio ?: "") }
    // Loads car and badges once on entry, for the two rows below.
    LaunchedEffect(Unit) { model.loadCar(); model.loadBadges() }
    // Save needs a non-blank name and a handle matching HANDLE_RULE. The button is also disabled
    // while the model is busy, so a second tap cannot start another save.
    val canSave = name.isNotBlank() && handle.matches(HANDLE_RULE)
    Column(
        Modifier.fillMaxSize().background(c.surface).systemBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar("プロフィール", { nav.back() }, BeaconIcons.close,
            trailing = {
                SaveButton(enabled = canSave && !model.busy) {
                    // Sends the drafts as typed, without trimming, and passes a callback that goes
                    // back.
                    model.saveProfile(
                        name,
                        handle,
                        bio,
                        {
                            nav.back()
                        },
                    )
                }
            },
        )
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(Space.s4),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            BannerPicker(model) { AvatarPicker(model) }
            Field(
                "表示名",
                name,
                {
                    // Each change is cut to 32 characters, so pasted longer text keeps only the
                    // first 32. take counts UTF-16 chars, so a surrogate pair counts as two.
                    name = it.take(32)
                },
            )
            Field(
                "@ID",
                handle,
                {
                    // Capped at 20 characters. The cap does not check the rule; canSave does.
                    handle = it.take(20)
                },
            )
            Field("ひとこと", bio, { bio = it.take(40) })

            ListRow(
                "称号",
                64.dp,
                onClick = {
                    nav.go(Screen.Badges)
                },
                leading = { Icon(BeaconIcons.star, null, Modifier.size(18.dp), c.ride) },
            ) {
                // A badge counts as shown when shownOrder is positive; null is treated as 0 and
                // counts as not shown. The count is shown against a fixed 3.
                val shownCount = model.badges.count { (it.shownOrder ?: 0) > 0 }
                Muted("$shownCount / 3")
                Icon(BeaconIcons.chevron, null, Modifier.size(20.dp), c.inkMuted)
            }
            ListRow(
                "車",
                64.dp,
                onClick = {
                    nav.go(Screen.CarEdit)
                },
                leading = { Icon(BeaconIcons.car, null, Modifier.size(18.dp), c.inkMuted) },
            ) {
                // The car's model text appears only once loadCar has filled car; before that, only
                // the chevron shows.
                model.car?.let {
                    Muted(it.model)
                }
                Icon(BeaconIcons.chevron, null, Modifier.size(20.dp), c.inkMuted)
            }
            ErrorLine(model.error)
        }
    }
}

private fun profileEditText2(state: MutableState<String>): String = state.value

private fun profileEditText5(state: MutableState<String>): String = state.value

private fun profileEditText8(state: MutableState<String>): String = state.value

private fun saveProfileFromEdit(model: FriendsModel, name: MutableState<String>, bio: MutableState<String>, mood: MutableState<String>, nav: Nav) {
    model.saveProfile(profileEditText2(name).trim(), profileEditText5(bio), profileEditText8(mood).trim()) { nav.back() }
}

@Composable
fun AvatarPicker(model: FriendsModel, modifier: Modifier = Modifier) {
    val c = Beacon.colors
    val me = model.me ?: return
    // 写真は正方形に切り抜いてからアバターへ送る。
    val pickPhoto = rememberCropPicker(1f) { bitmap -> model.uploadAvatar { bitmap } }
    // The whole 112dp box is one button, and accessibility services read its click label.
    Box(
        modifier.size(112.dp).clickable(role = Role.Button, onClickLabel = "写真を変える") { pickPhoto() },
        contentAlignment = Alignment.TopStart,
    ) {
        Avatar(me.displayName, model.avatar(me.id, me.avatarUrl), 112.dp)
        // 右下にカメラのバッジを重ねる。
        Box(
            Modifier.align(Alignment.BottomEnd).size(40.dp).clip(CircleShape).background(c.surface).padding(3.dp)
                .clip(CircleShape).background(c.primary),
            contentAlignment = Alignment.Center,
        ) {
            // The modifier chain above fills a surface-coloured circle, insets 3dp, then fills a
            // primary circle inside it. This leaves a 3dp ring between the camera disc and the
            // avatar.
            Icon(BeaconIcons.camera, null, Modifier.size(20.dp), tint = c.onPrimary)
        }
    }
}

/**
 * Each row except profile opens SettingsDetailScreen with one SettingsKind. Adding a kind
 * therefore needs a row here and a branch in both whens there.
 */
@Composable
fun SettingsScreen(nav: Nav, official: Boolean = false) {
    Column(Modifier.fillMaxSize().background(Beacon.colors.surface).systemBarsPadding()) {
        TopBar("設定", onBack = { nav.back() })
        // 公式アカウントはプロフィール編集を持ち、プライバシーとブロックの項目は出さない。
        if (official) {
            SettingsRow(BeaconIcons.edit, "プロフィール") { nav.go(Screen.ProfileEdit) }
        }
        SettingsRow(BeaconIcons.account, "アカウント") { nav.go(Screen.SettingsDetail(SettingsKind.ACCOUNT)) }
        SettingsRow(BeaconIcons.phone, "端末") { nav.go(Screen.SettingsDetail(SettingsKind.DEVICES)) }
        SettingsRow(BeaconIcons.bell, "通知") { nav.go(Screen.SettingsDetail(SettingsKind.NOTIFY)) }
        if (!official) {
            Divider(Modifier.padding(horizontal = Space.s4, vertical = Space.s2))
            SettingsRow(BeaconIcons.privacy, "プライバシー") { nav.go(Screen.SettingsDetail(SettingsKind.PRIVACY)) }
            SettingsRow(BeaconIcons.block, "ブロック") { nav.go(Screen.SettingsDetail(SettingsKind.BLOCKS)) }
        }
        Divider(Modifier.padding(horizontal = Space.s4, vertical = Space.s2))
        SettingsRow(BeaconIcons.info, "このアプリについて") { nav.go(Screen.SettingsDetail(SettingsKind.ABOUT)) }
    }
}

// このアプリについて: バージョン表示、更新の確認、規約などへのリンク。
@Composable
private fun AboutRows(m: FriendsModel) {
    // The version is read from the package manager on each composition. It shows as empty when it
    // cannot be read.
    ListRow(
        title = "バージョン",
        height = 64.dp,
        leading = { Icon(BeaconIcons.info, null, tint = Beacon.colors.ink) },
        trailing = { Muted(appVersionName(LocalContext.current)) },
    )
    ListRow(
        title = "更新を確認",
        height = 64.dp,
        onClick = { m.checkUpdate() },
        leading = { Icon(BeaconIcons.info, null, tint = Beacon.colors.ink) },
        trailing = {
            // 最新のときだけ「最新」を控えめに出す。
            if (m.upToDate) Muted("最新")
        },
    )
    LinkRow(BeaconIcons.document, "利用規約", "https://app.example/terms")
    LinkRow(BeaconIcons.privacy, "プライバシーポリシー", "https://app.example/privacy")
    LinkRow(BeaconIcons.mail, "問い合わせ", "mailto:support@app.example")
}

/**
 * Opens the URL through the Compose URI handler, so web and mailto links each go to the app that
 * handles them.
 */
@Composable
private fun LinkRow(vector: ImageVector, label: String, url: String) {
    val context = LocalUriHandler.current
    ListRow(
        label,
        64.dp,
        trailing = { Text("›", color = Beacon.colors.inkMuted, fontSize = 18.sp) },
        onClick = { context.openUri(url) },
        leading = { IconTile(vector) }
    )
}

@Composable
private fun SettingsRow(vector: ImageVector, label: String, onClick: () -> Unit) {
    ListRow(label, 64.dp, trailing = { Text("›", color = Beacon.colors.inkMuted, fontSize = 18.sp) }, onClick = onClick,
        leading = { IconTile(vector) })
}

/** Pick which settings item [SettingsDetailScreen] renders. */
enum class SettingsKind { ACCOUNT, DEVICES, NOTIFY, PRIVACY, BLOCKS, ABOUT }

/* ── 設定 詳細 ──
 * アカウント / 端末 / 通知 / プライバシー / ブロック / このアプリ について。 */

@Composable
fun SettingsDetailScreen(login: LoginModel, nav: Nav, kind: SettingsKind) {
    val c = Beacon.colors
    // Every kind reads from this friends model. The effect below fills its fields, and the page
    // content and error line follow them.
    val f = login.friends

    val title = when (kind) {
        SettingsKind.ACCOUNT -> "アカウント"
        SettingsKind.DEVICES -> "端末"
        SettingsKind.NOTIFY -> "通知"
        SettingsKind.PRIVACY -> "プライバシー"
        SettingsKind.BLOCKS -> "ブロック"
        SettingsKind.ABOUT -> "このアプリについて"
    }

    // 新しい kind に切り替わるたびに、その画面を埋める分を取ってくる
    LaunchedEffect(kind) {
        // ACCOUNT uses me as it stands and ABOUT needs no data, so neither fetches anything.
        when (kind) {
            SettingsKind.DEVICES -> f.loadDevices()
            SettingsKind.PRIVACY, SettingsKind.NOTIFY -> f.loadSettings()
            SettingsKind.BLOCKS -> f.loadBlocks()
            SettingsKind.ABOUT, SettingsKind.ACCOUNT -> Unit
        }
    }

    Column(
        Modifier.fillMaxSize().background(c.surface).systemBarsPadding(),
    ) {
        TopBar(title, onBack = nav::back)
        when (kind) {
            SettingsKind.ACCOUNT -> {
                // When me is null, only the logout row shows.
                f.me?.let { me ->
                    ListRow("@${me.handle}", height = 64.dp, leading = { Icon(BeaconIcons.friends, null, Modifier.size(20.dp)) })
                    ListRow("パスキー", onClick = { nav.go(Screen.Passkeys) }, height = 64.dp, leading = { Icon(BeaconIcons.passkey, null, Modifier.size(20.dp)) }, trailing = { Icon(BeaconIcons.chevron, null, Modifier.size(20.dp), tint = c.inkMuted) })
                    // With TOTP already on, the row has no click and shows 登録済み; otherwise it
                    // opens setup.
                    ListRow("認証アプリ", onClick = if (me.totp) null else { { nav.go(Screen.TotpSetup) } }, height = 64.dp, leading = { Icon(BeaconIcons.shield, null, Modifier.size(20.dp)) }, trailing = { if (me.totp) Muted("登録済み") })
                }
                ListRow("ログアウト", onClick = { login.signOut() }, height = 64.dp, leading = { Icon(BeaconIcons.chevron, null, Modifier.size(20.dp)) })
            }
            SettingsKind.DEVICES -> LazyColumn {
                // Items are taken by index with the device id as key, so rows keep their state
                // when the list shifts. DeviceItemContent returns a content lambda, which is
                // called with the item scope and the index.
                items(f.devices.size, key = { f.devices[it].id }) { DeviceItemContent(f.devices, f)(this, it) }
            }
            SettingsKind.NOTIFY -> {
                val s = f.settings
                // Until settings are loaded, only the top bar and error line show.
                if (s != null) Column(Modifier.verticalScroll(rememberScrollState())) {
                    NotifySettings(f, s)
                }
            }
            SettingsKind.PRIVACY -> {
                // The switch writes straight through f.suggestable; there is no separate save step
                // here.
                f.settings?.let { s ->
                    SwitchRow(BeaconIcons.friends, "おすすめに表示", s.suggestable, { f.suggestable = it })
                }
            }
            SettingsKind.BLOCKS -> LazyColumn {
                // Keyed by block id. 解除 calls unblock with that same id.
                items(f.blocks.blocks, key = { it.id }) { b ->
                    ListRow("@${b.handle} / ${b.displayName}", height = 64.dp, trailing = {
                        TextButton(onClick = { f.unblock(b.id) }) { Text("解除", color = c.primary) }
                    })
                }
            }
            SettingsKind.ABOUT -> About(f)
        }
        // Shown under every kind, fed by the friends model's error.
        Box(Modifier.padding(Space.s4)) { ErrorLine(f.error) }
    }
}

/**
 * A centred header of icon, app name and version prefixed with v (just v when the version is
 * empty), followed by the rows of AboutRows and Links.
 */
@Composable
private fun About(f: FriendsModel) {
    val c = Beacon.colors
    val ctx = androidx.compose.ui.platform.LocalContext.current
    Column(Modifier.fillMaxSize().padding(Space.s4), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(Space.s8))
        Icon(BeaconIcons.beacon, null, Modifier.size(48.dp), tint = c.primary)
        Spacer(Modifier.height(Space.s3))
        Text("Beacon", style = Beacon.type.heading, color = c.ink)
        Muted("v" + appVersionName(ctx))
        Spacer(Modifier.height(Space.s6))
        AboutRows(f)
        Links(f)
    }
}

@Composable private fun Links(f: FriendsModel) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val c = Beacon.colors
    ListRow("オープンソースライセンス", height = 64.dp, trailing = { Muted("Apache-2.0") })
    ListRow("Signal Foundation への寄付", height = 64.dp, onClick = { f.openDonate(ctx) })
    // FLAG_ACTIVITY_NEW_TASK is added because starting an activity from a non-Activity context
    // requires it. The donate row hands the context to the model.
    ListRow("ソースコード", height = 64.dp, onClick = {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://source.example/beacon")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }, trailing = { Icon(BeaconIcons.chevron, null, Modifier.size(20.dp), tint = c.inkMuted) })
}

/** manifest の versionName を読む（取れなければ空）。 */
private fun appVersionName(ctx: android.content.Context): String = try {
    // Both a null versionName and any exception, such as a package lookup failure, give an empty
    // string.
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
} catch (_: Exception) { "" }

/** 自分の二段階認証 TOTP アプリ設定。 */
@Composable
fun TotpSetupScreen(model: FriendsModel, nav: Nav, shown: (List<String>?) -> Unit = {}) {
    // The code survives configuration changes. Setup data is loaded once on entry.
    var code by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { model.loadTotpSetup() }
    Column(
        Modifier
            .fillMaxSize()
            .background(Beacon.colors.surface)
            .systemBarsPadding()
            .imePadding()
    ) {
        TopBar("認証アプリ", onBack = { nav.back() })
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.S6, vertical = Space.S2),
            verticalArrangement = Arrangement.spacedBy(Space.S6)
        ) {
            // TotpBody receives the setup data, the code with its setter, and the model error.
            // This screen only checks the code's length, below.
            TotpBody(model.totpSetup, code, { code = it }, model.error)
        }
        Box(Modifier.padding(start = Space.S6, end = Space.S6, bottom = Space.S8)) {
            // The button stays disabled until exactly six characters are entered. Leaving is
            // handed to enableTotp rather than done here, so when to leave the screen is up to
            // the model; the recovery codes it hands back are shown.
            PrimaryButton(
                BeaconIcons.check, "確認", enabled = code.length == 6, busy = model.busy,
                onClick = { model.enableTotp(code) { nav.back(); shown(it) } }
            )
        }
    }
}

@Composable
fun OfficialProfileEditScreen(model: FriendsModel, nav: Nav) {
    // Only the bio is editable; name and handle are shown read-only and sent back unchanged on
    // save. Returns before drawing while the profile is not loaded.
    val c = Beacon.colors; val me = model.me ?: return
    val state = rememberSaveable {
        mutableStateOf(me.bio ?: "") }
    Column(Modifier.fillMaxSize().background(c.surface).systemBarsPadding().imePadding()) {
        // The save action gets the same draft state that the bio field edits.
        TopBar("プロフィール", onBack = { nav.back() }, icon = BeaconIcons.close) { OfficialProfileEditSaveAction(model, me, state, nav) }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(Space.s4), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            // Banner picker wrapping the avatar picker.
            BannerPicker(model) { AvatarPicker(model) }
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(me.displayName, color = c.ink, style = MaterialTheme.typography.titleLarge)
                Muted("@${me.handle}")
            }

            // Each edit is cut to 40 characters before it is stored in the shared draft.
            Field("ひとこと", bioValue(state), { setBio(state, it.take(40)) })
            ErrorLine(model.error)
        }
    }
}

private fun bioValue(s: MutableState<String>): String = s.value

private fun setBio(s: MutableState<String>, v: String) {
    s.value = v
}

// Top bar save action: enabled only for a non-blank draft while the model is idle,
// saves the trimmed draft with the current name and handle, then navigates back.
@Composable
private fun RowScope.OfficialProfileEditSaveAction(
    model: FriendsModel,
    me: Me,
    draft: MutableState<String>,
    nav: Nav,
) {
    SaveButton(
        enabled = bioValue(draft).isNotBlank() && !model.busy,
        onClick = remember(model, me, draft, nav) {
            {
                model.saveProfile(
                    me.displayName,
                    me.handle,
                    bioValue(draft).trim(),
                ) { nav.back() }
            }
        },
    )
}

private fun profileEditSet3(
    editing: MutableState<String>,
    x: String,
) { editing.value = x }

private fun profileEditSet6(
    digits: MutableState<String>,
    x: String,
) { digits.value = x }

private fun profileEditSet9(
    saved: MutableState<String>,
    x: String,
) { saved.value = x }

private fun totpSetupSet2(
    digits: MutableState<String>,
    x: String,
) { digits.value = x }

private fun officialProfileEditSet3(
    email: MutableState<String>,
    x: String,
) { email.value = x }
