/*
 * Shared Compose building blocks for screens: a top bar, rows, avatars, tiles, buttons, switches,
 * a confirm dialog and a notice page. They also include helpers for clock and elapsed-time text,
 * text sharing, reading the animation scale, starting location sharing behind a permission prompt,
 * and mapping an availability status to its colors, icon and label. The components hold no state
 * of their own: callers pass values and callbacks, and each one draws them and forwards clicks.
 * Colors come from Beacon.colors and gaps from Space, so the components follow whatever theme is
 * in effect. Several components are built from others in this file, such as the avatar's status
 * dot from stateFill, SwitchRow's tile from IconTile and MenuRow's value from Muted.
 */
package app.beacon.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.beacon.core.api.models.Availability
import app.beacon.core.api.models.AvailabilityValue
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// 画面共通の部品と小さな補助。

/** 画面上端の帯。[onBack] があれば左に戻る（[icon]）、右端に [trailing]。 */
@Composable
fun TopBar(
    title: String = "",
    onBack: (() -> Unit)? = null,
    icon: ImageVector = BeaconIcons.back,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().height(64.dp).padding(start = Space.s1, end = Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no back action, an empty Box padded by Space.s3 stands in for the button, so the
        // title still starts s1 + s3 from the edge instead of touching it.
        if (onBack != null) IconButton48(icon, "戻る", onClick = onBack)
        else Box(Modifier.padding(start = Space.s3))
        // weight(1f) gives the title all leftover width, which pushes trailing to the right end. A
        // long title stays on one line and ends in an ellipsis.
        Text(
            title, Modifier.weight(1f), color = Beacon.colors.ink, maxLines = 1,
            overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge,
        )
        // trailing runs in this Row's RowScope, so callers can use weight or align inside it.
        trailing()
    }
}

/** 一覧の1行。[leading]・題・[trailing] を横に並べる。 */
@Composable
fun ListRow(
    title: String,
    height: Dp = 64.dp,
    labelColor: Color = Color.Unspecified,
    onClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val c = Beacon.colors
    // clickable is added only when onClick is given, so a row without it has no ripple and no
    // click semantics. It comes before padding, so the padded edges are tappable too.
    Row(
        Modifier
            .fillMaxWidth()
            .height(height)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = Space.s4),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        leading?.invoke()
        // labelColor defaults to Unspecified, which falls back to ink. Any specified color, even a
        // transparent one, is used as given.
        Text(
            title, Modifier.weight(1f), color = if (labelColor.isSpecified) labelColor else c.ink,
            maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge,
        )
        // trailing is invoked with this Row's scope as its receiver.
        trailing?.invoke(this)
    }
}

/** 丸い顔写真。写真がなければ名前の頭文字。[availability] があれば右下に状態の点。 */
@Composable
fun Avatar(name: String, bitmap: ImageBitmap?, size: Dp, availability: Availability? = null) {
    val c = Beacon.colors
    // The outer Box has the avatar's size but is not clipped, so the status dot at the corner is
    // not cut off by the inner circle's clip.
    Box(Modifier.size(size)) {
        Box(
            Modifier.size(size).clip(CircleShape).background(c.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap != null) {
                Image(bitmap, name, Modifier.size(size), contentScale = ContentScale.Crop)
            } else {
                // The initial's font size is 40% of the diameter, so a 40.dp avatar gets a 16.sp
                // letter. take(1) on an empty name gives an empty string, leaving a plain colored
                // circle.
                Text(name.take(1), color = c.onPrimaryContainer, fontSize = (size.value * 0.4f).sp)
            }
        }
        if (availability != null) {
            // The dot is a quarter of the diameter, so a 40.dp avatar gets a 10.dp dot. Its 2.dp
            // border in the surface color keeps it apart from the photo.
            Box(
                Modifier.align(Alignment.BottomEnd).size(size / 4)
                    .clip(CircleShape).background(stateFill(availability.status))
                    .border(2.dp, c.surface, CircleShape),
            )
        }
    }
}

/** アイコンのタイル。[tinted] なら主色の淡い地。 */
@Composable
fun IconTile(
    icon: ImageVector,
    tinted: Boolean = false,
    size: Dp = 40.dp,
    tint: Color = Color.Unspecified,
    background: Color = Color.Unspecified,
) {
    val c = Beacon.colors
    // Background precedence: an explicit background first, then primaryContainer when tinted, else
    // surfaceContainer. The foreground on the next line follows the same order.
    val bg = if (background.isSpecified) background else if (tinted) c.primaryContainer else c.surfaceContainer
    val fg = if (tint.isSpecified) tint else if (tinted) c.onPrimaryContainer else c.ink
    // The corner radius and icon size scale with the tile: a 40.dp tile gets 10.dp corners and a
    // 20.dp icon.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(size / 2), tint = fg)
    }
}

/** 控えめな補足の文字。 */
@Composable
fun Muted(text: String) {
    Text(text, color = Beacon.colors.inkMuted, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
}

/** メニューの1行。[danger] なら赤、[value] は右に控えめに。 */
@Composable
fun MenuRow(icon: ImageVector, label: String, danger: Boolean = false, value: String? = null, onClick: () -> Unit) {
    // danger colors both the icon and the label.
    val ink = if (danger) Beacon.colors.danger else Beacon.colors.ink
    Row(
        Modifier.fillMaxWidth().height(56.dp).clickable(role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s4),
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = ink)
        Text(label, Modifier.weight(1f), color = ink, style = MaterialTheme.typography.bodyLarge)
        // Because the label takes weight 1f, the value sits at the row's right end.
        if (value != null) Muted(value)
    }
}

/** 40dp の丸ボタン。[tone] 0 は主色、1 は控えめ、2 は淡い主色。 */
@Composable
fun RoundButton(icon: ImageVector, desc: String, tone: Int, onClick: () -> Unit) {
    val c = Beacon.colors
    // Any tone other than 0 or 1 takes the last branch, so 2 and, say, 7 look the same.
    val (bg, fg) = when (tone) {
        0 -> c.primary to c.onPrimary
        1 -> c.surfaceContainer to c.ink
        else -> c.primaryContainer to c.onPrimaryContainer
    }
    // The 48.dp outer Box is the touch target and carries desc as its content description, because
    // the icon inside has none. Only the 40.dp circle is visible.
    Box(
        Modifier.size(48.dp).clickable(role = Role.Button, onClickLabel = desc, onClick = onClick)
            .semantics { contentDescription = desc },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(20.dp), tint = fg)
        }
    }
}

/** 48dp の押し場を持つアイコンだけのボタン。 */
@Composable
fun IconButton48(icon: ImageVector, desc: String, tint: Color = Beacon.colors.ink, onClick: () -> Unit) {
    // clip comes before clickable, so the ripple is round and stays inside the 48.dp circle.
    Box(
        Modifier.size(48.dp).clip(CircleShape).clickable(role = Role.Button, onClickLabel = desc, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, desc, Modifier.size(24.dp), tint = tint)
    }
}

/** 上端の帯に置く「保存」。 */
@Composable
fun SaveButton(enabled: Boolean, onClick: () -> Unit) {
    // The label color follows enabled, and the TextButton ignores taps while disabled.
    TextButton(onClick = onClick, enabled = enabled) {
        Text("保存", color = if (enabled) Beacon.colors.primary else Beacon.colors.inkMuted, style = MaterialTheme.typography.labelLarge)
    }
}

/** アイコン・ラベル・スイッチの行。 */
@Composable
fun SwitchRow(icon: ImageVector, label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val c = Beacon.colors
    Row(
        Modifier.fillMaxWidth().height(64.dp).clickable(role = Role.Switch) { onChange(!checked) }.padding(horizontal = Space.s4),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        IconTile(icon)
        Text(label, Modifier.weight(1f), color = c.ink, style = MaterialTheme.typography.bodyLarge)
        Switch(checked, onChange, colors = SwitchDefaults.colors(checkedTrackColor = c.primary))
    }
}

/** 一覧の区切りの見出し。 */
@Composable
fun SectionLabel(text: String) {
    Text(
        text, Modifier.padding(start = Space.s4, end = Space.s4, top = Space.s4, bottom = Space.s2),
        color = Beacon.colors.inkMuted, style = MaterialTheme.typography.labelLarge,
    )
}

/** 区切り線。 */
@Composable
fun Divider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, color = Beacon.colors.outline)
}

/** 選択の印。選ばれていれば塗った丸にチェック、でなければ輪だけ。 */
@Composable
fun CheckMark(on: Boolean) {
    val c = Beacon.colors
    Box(
        Modifier.size(24.dp).clip(CircleShape)
            .then(if (on) Modifier.background(c.primary) else Modifier.border(2.dp, c.outlineStrong, CircleShape)),
        contentAlignment = Alignment.Center,
    ) {
        if (on) Icon(BeaconIcons.check, null, Modifier.size(16.dp), tint = c.onPrimary)
    }
}

/** 確かめてから [onYes]。[yes] は赤い実行ボタンの文字。 */
@Composable
fun ConfirmDialog(title: String, yes: String, onDismiss: () -> Unit, onYes: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss, title = { Text(title) },
        confirmButton = { TextButton({ onDismiss(); onYes() }) { Text(yes, color = Beacon.colors.danger) } },
        dismissButton = { TextButton(onDismiss) { Text("やめる") } },
    )
}

/** 小さな塗りボタン。 */
@Composable
fun SmallButton(icon: ImageVector, label: String, fill: Color, ink: Color, onClick: () -> Unit) {
    // Padding comes after clickable, so the whole pill, padding included, responds to taps.
    Row(
        Modifier.height(32.dp).clip(CircleShape).background(fill)
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = Space.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s1),
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = ink)
        Text(label, color = ink, style = MaterialTheme.typography.labelMedium)
    }
}

/** 一画面のお知らせ。丸いアイコン、題、本文、任意の飾り、下に [action]。 */
@Composable
fun NoticePage(
    icon: ImageVector,
    containerColor: Color,
    contentColor: Color,
    title: String,
    body: String,
    extra: (@Composable () -> Unit)? = null,
    action: @Composable () -> Unit,
) {
    // The notice has no back action. The caller's action is passed to Page as bottom, and the rest
    // below is the page body.
    Page(onBack = null, bottom = action) {
        Box(Modifier.size(72.dp).clip(CircleShape).background(containerColor), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(36.dp), tint = contentColor)
        }
        // Optional extra content is placed between the round icon and the title.
        extra?.invoke()
        Title(title)
        Text(body, color = Beacon.colors.inkMuted, style = MaterialTheme.typography.bodyLarge)
    }
}

/** 文字だけのリンク。 */
@Composable
fun TextLink(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label, color = Beacon.colors.primary, style = MaterialTheme.typography.labelLarge)
    }
}

/** 見出しと値の組を横に等分して並べる。 */
@Composable
fun FactRow(facts: List<Pair<String, String>>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
        // Each pair gets weight 1f, so three facts each take a third of the width left after two
        // Space.s3 gaps. An empty list draws an empty row.
        facts.forEach { (label, value) ->
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(label, color = Beacon.colors.inkMuted, style = MaterialTheme.typography.labelMedium)
                Text(value, color = Beacon.colors.ink, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * "H:mm" has no leading zero on the hour, giving 9:05 or 21:30. The formatter is immutable, so one
 * shared instance serves every call.
 */
private val hm = DateTimeFormatter.ofPattern("H:mm")

/** エポック秒を端末の時刻で「H:mm」に。 */
fun timeText(epoch: Long): String = hm.format(Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault()))

/** 「たった今」「5分前」のような経過表示。null は「—」。 */
fun relative(epoch: Long?): String {
    if (epoch == null) return "—"
    // s is the number of seconds elapsed. Integer division floors each unit: 3599 gives 59分前, 7200
    // gives 2時間前 and 90000 gives 1日前. A future epoch makes s negative, which falls into たった今.
    val s = System.currentTimeMillis() / 1000 - epoch
    return when {
        s < 60 -> "たった今"
        s < 3600 -> "${s / 60}分前"
        s < 86400 -> "${s / 3600}時間前"
        else -> "${s / 86400}日前"
    }
}

/** 文字を他のアプリへ送る（共有シート）。 */
fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // The chooser has no title. FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not
    // an Activity.
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** 端末でアニメーションが切られていれば true。 */
@Composable
fun rememberReducedMotion(): Boolean {
    val ctx = LocalContext.current
    return remember(ctx) {
        // The setting defaults to 1f when absent, and only exactly 0 counts as reduced motion. The
        // value is read once per Context, so a settings change is seen only when ctx changes.
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
}

/**
 * Fine and coarse location are requested together, and a grant of either one is treated as enough.
 */
private val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** 位置の共有を始める前に位置の権限を確かめ、なければ求めてから [block] を走らせる関数を返す。 */
@Composable
fun rememberShareStarter(block: () -> Unit): () -> Unit {
    val ctx = LocalContext.current
    // rememberUpdatedState lets the permission callback and the returned lambda call the newest
    // block without being recreated.
    val run by rememberUpdatedState(block)
    // block runs only if at least one permission was granted. If all are denied, nothing happens
    // and there is no callback to the caller.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) run()
    }
    // The lambda is remembered per ctx and launcher, so callers get a stable function across
    // recompositions.
    return remember(ctx, ask) {
        {
            // If either permission is already held, block runs at once with no prompt.
            val has = LOCATION.any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
            if (has) run() else ask.launch(LOCATION)
        }
    }
}

// 状態（ひま・いそがしい・ねてる）の見た目。

fun AvailabilityValue.Status.toAvailability(): Availability.Status = Availability.Status.valueOf(name)

/**
 * The when covers FREE, BUSY and SLEEP with no else branch. A new status therefore has to be added
 * here and in stateOn, stateIcon and stateLabel.
 */
@Composable
fun stateFill(s: Availability.Status): Color = when (s) {
    Availability.Status.FREE -> Beacon.colors.freeFill
    Availability.Status.BUSY -> Beacon.colors.busyFill
    Availability.Status.SLEEP -> Beacon.colors.sleepFill
}

/**
 * Gives the content color that pairs with stateFill for the same status, read from the current
 * theme.
 */
@Composable
fun stateOn(s: Availability.Status): Color = when (s) {
    Availability.Status.FREE -> Beacon.colors.onFreeFill
    Availability.Status.BUSY -> Beacon.colors.onBusyFill
    Availability.Status.SLEEP -> Beacon.colors.onSleepFill
}

/**
 * Unlike the two color mappings, this mapping and stateLabel read no theme, so they are plain
 * functions callable outside composition.
 */
fun stateIcon(s: Availability.Status): ImageVector = when (s) {
    Availability.Status.FREE -> BeaconIcons.free
    Availability.Status.BUSY -> BeaconIcons.busy
    Availability.Status.SLEEP -> BeaconIcons.sleep
}

fun stateLabel(s: Availability.Status): String = when (s) {
    Availability.Status.FREE -> "ひま"
    Availability.Status.BUSY -> "いそがしい"
    Availability.Status.SLEEP -> "ねてる"
}
