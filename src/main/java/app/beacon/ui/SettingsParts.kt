/*
 * Renders the notification part of the settings and the body for registering an authenticator app.
 * NotifySettings turns each switch into a SettingsPatch for FriendsModel and edits quiet hours
 * through setQuiet, using a local picking state to open QuietDialog for the start or the end.
 * Times are minutes from midnight throughout, printed by clock and split into hour and minute for
 * the picker. TotpBody shows the setup URI as a QR code and a link, the secret in groups with a
 * copy button that goes through copySecret, and the six-digit input with step marks.
 */
package app.beacon.ui

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.core.api.models.Settings
import app.beacon.core.api.models.SettingsPatch
import app.beacon.core.api.models.TotpSetup
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import kotlinx.coroutines.launch

// 設定の詳細に入る部品: 通知と、認証アプリの登録。

/** 通知の種類ごとの切り替えと、通知を止める時間（0時からの分）。 */
@Composable
fun NotifySettings(f: FriendsModel, settings: Settings) {
    SectionLabel("知らせること")
    // Each switch builds a SettingsPatch naming only its own field; the shown state comes from
    // settings and is not kept locally.
    SwitchRow(BeaconIcons.beacon, "集まりの募集", settings.notifyGathering) { f.saveSettings(SettingsPatch(notifyGathering = it)) }
    SwitchRow(BeaconIcons.car, "乗せてくの募集", settings.notifyOfferRide) { f.saveSettings(SettingsPatch(notifyOfferRide = it)) }
    SwitchRow(BeaconIcons.chat, "チャット", settings.notifyChat) { f.saveSettings(SettingsPatch(notifyChat = it)) }
    SwitchRow(BeaconIcons.people, "参加・承認", settings.notifyActivity) { f.saveSettings(SettingsPatch(notifyActivity = it)) }
    SwitchRow(BeaconIcons.where, "今どこ？", settings.notifyWhere) { f.saveSettings(SettingsPatch(notifyWhere = it)) }
    SwitchRow(BeaconIcons.star, "公式アカウント", settings.notifyOfficial) { f.saveSettings(SettingsPatch(notifyOfficial = it)) }

    SectionLabel("おやすみ時間")
    // Quiet hours count as on only when both ends are non-null.
    val start = settings.quietStart
    val end = settings.quietEnd
    // 0 は開始、1 は終了の時刻を選んでいる。
    var picking by remember { mutableStateOf<Int?>(null) }
    // Turning it on sets 1320 to 420 minutes, that is 22:00 to 7:00; turning it off clears both
    // ends together.
    SwitchRow(BeaconIcons.bellOff, "通知を止める", start != null && end != null) { on ->
        if (on) f.setQuiet(22 * 60, 7 * 60) else f.setQuiet(null, null)
    }
    if (start != null && end != null) {
        ListRow("開始", onClick = { picking = 0 }, leading = { IconTile(BeaconIcons.clock) }, trailing = { Muted(clock(start)) })
        ListRow("終了", onClick = { picking = 1 }, leading = { IconTile(BeaconIcons.clock) }, trailing = { Muted(clock(end)) })
        // The dialog opens at the time being edited; on confirm picking is cleared first, then
        // only that end changes and the other end is passed back unchanged.
        picking?.let { which ->
            QuietDialog(if (which == 0) start else end, { picking = null }) { m ->
                picking = null
                if (which == 0) f.setQuiet(m, end) else f.setQuiet(start, m)
            }
        }
    }
}

/**
 * Formats minutes from midnight as H:MM with an unpadded hour, e.g. 425 gives "7:05".
 */
private fun clock(minutes: Int) = "%d:%02d".format(minutes / 60, minutes % 60)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuietDialog(minutes: Int, onDismiss: () -> Unit, onPick: (Int) -> Unit) {
    // Splits minutes for the 24-hour picker, e.g. 1350 gives 22 and 30.
    val state = rememberTimePickerState(minutes / 60, minutes % 60, is24Hour = true)
    // Confirm turns the picker back into minutes from midnight: 22:30 gives 22 * 60 + 30 = 1350.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onPick(state.hour * 60 + state.minute) }) { Text("決定") } },
        dismissButton = { TextButton(onDismiss) { Text("やめる") } },
        text = { TimePicker(state) },
    )
}

/** 認証アプリの登録: QR（この端末ならアプリで開く、鍵の写し）と6桁の入力。 */
@Composable
fun TotpBody(setup: TotpSetup?, code: String, onCode: (String) -> Unit, error: String?) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Step 1 is marked done once setup has loaded and any code has been typed.
    StepRow(setup != null && code.isNotEmpty(), 1, "認証アプリにこのアカウントを加える")
    if (setup == null) {
        Muted("読み込んでいます…")
    } else {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The QR matrix is recomputed only when the URI changes, not on every recomposition.
            val matrix = remember(setup.uri) { qrMatrix(setup.uri) }
            // The white background and padding keep a light margin around the code whatever the
            // theme colours are.
            QrMatrix(matrix, Modifier.size(200.dp).background(Color.White).padding(Space.s3))
        }
        TextLink("この端末の認証アプリで開く") {
            // startActivity throws when no app can handle the URI; runCatching swallows that, so
            // the tap then does nothing.
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(setup.uri))) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            // The secret is shown in groups of four characters, split by chunked, so a
            // 16-character secret reads as four groups.
            Text(setup.secret.chunked(4).joinToString(" "), Modifier.weight(1f), color = Beacon.colors.ink,
                fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyLarge)
            // Clipboard.setClipEntry suspends, so the copy is launched in the composition's
            // coroutine scope.
            IconButton48(BeaconIcons.copy, "鍵をコピー") { scope.launch { copySecret(clipboard, setup) } }
        }
    }
    // Step 2 is marked done only at exactly six characters.
    StepRow(code.length == 6, 2, "アプリに出た6桁を入れる")
    CodeInput(code, onCode)
    ErrorLine(error)
}

/**
 * Suspending because Clipboard.setClipEntry is; TotpBody launches it from its remembered scope.
 */
internal suspend fun copySecret(
    clipboard: Clipboard,
    setup: TotpSetup,
  ) {
    // Copies the raw TOTP secret as plain text, labelled "secret".
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("secret", setup.secret)))
}
