/*
 * Stateless Compose building blocks for a multi-step flow, all colored from Beacon.colors and
 * spaced with Space. Page is the screen frame: a fixed top bar with an optional back button and
 * step dots, a scrolling middle column for the caller's content, and a bottom slot that never
 * scrolls. The buttons, text fields, code boxes, segmented switch, step rows and error line hold
 * no state of their own. The caller owns each value or selected index, receives changes through
 * the callbacks, and must pass the new value back for the display to change. Most controls clip to
 * a shape before adding background and clickable, so the fill, ripple and touch area follow that
 * shape.
 */
package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

// 小物コンポーネント群。

/** 画面共通の骨組み。背景・余白・戻る・手順ドット・下部領域。 */
@Composable
fun Page(
    onBack: (() -> Unit)?,
    step: Int? = null,
    steps: Int = 3,
    accent: Color = Beacon.colors.primary,
    bottom: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background comes before the insets so the surface color also fills behind the system
    // bars. imePadding shrinks the column while the keyboard is open, which keeps the bottom slot
    // above it.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .systemBarsPadding()
            .imePadding(),
    ) {
        // The top bar has a fixed 64dp height whether or not it holds a back button or dots.
        Row(
            Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(start = Space.s1, end = Space.s4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When onBack is null the button is left out entirely, not disabled.
            if (onBack != null) {
                // The 48dp box is clipped to a circle, so the ripple is round. onClickLabel names
                // the action for accessibility services, and the icon carries the same
                // description.
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .clickable(onClickLabel = "戻る", onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(BeaconIcons.back, contentDescription = "戻る", tint = Beacon.colors.ink)
                }
            }
            // The weighted spacer pushes the dots to the end edge even when there is no back
            // button.
            Spacer(Modifier.weight(1f))
            // A null step hides the dots. steps defaults to 3.
            if (step != null) StepDots(step, steps, accent)
        }
        // weight(1f) gives this column all the height left between the bar and the bottom slot.
        // The padding comes after verticalScroll, so it scrolls with the content. Children are
        // separated by Space.s6.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.s6, vertical = Space.s2),
            verticalArrangement = Arrangement.spacedBy(Space.s6),
            content = content,
        )
        // The bottom slot sits outside the scroll, so it stays visible. With the default empty
        // lambda, the Box still takes up its padding.
        Box(
            Modifier.padding(start = Space.s6, end = Space.s6, bottom = Space.s8),
            content = { bottom() },
        )
    }
}

/**
 * Draws one short bar per step and fills the first step bars with the accent, so step counts from
 * 1.
 */
@Composable
private fun StepDots(step: Int, steps: Int, accent: Color) {
    // The whole row is announced as a single description instead of one item per bar.
    Row(
        Modifier.semantics { contentDescription = "手順 $step / $steps" },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // For example, step = 2 and steps = 3 gives i = 0 and 1 in accent and i = 2 in outline. A
        // step above steps fills every bar, a step of 0 or less fills none, and steps of 0 or less
        // draws nothing.
        repeat(steps) { i ->
            Box(
                Modifier
                    .size(width = 24.dp, height = 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (i < step) accent else Beacon.colors.outline),
            )
        }
    }
}

/** 見出し。 */
@Composable
fun Title(text: String) {
    // Every heading uses the headlineMedium style in the ink color.
    Text(text, style = MaterialTheme.typography.headlineMedium, color = Beacon.colors.ink)
}

/** フル幅の主ボタン。 */
@Composable
fun PrimaryButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    busy: Boolean = false,
    fill: Color = Beacon.colors.primary,
    onFill: Color = Beacon.colors.onPrimary,
    ink: Color? = null,
    onClick: () -> Unit,
) {
    // Disabled shows the outline fill with muted ink. Busy keeps the normal colors but blocks
    // clicks and swaps the icon for a spinner.
    val c = Beacon.colors
    // The padding comes after clickable, so the whole 56dp pill responds to taps, and the clip
    // makes the ripple pill-shaped.
    Row(
        Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(CircleShape)
            .background(if (enabled) fill else c.outline)
            .clickable(enabled = enabled && !busy, role = Role.Button, onClick = onClick)
            .padding(start = Space.s2, end = Space.s6),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        // アイコンまたは処理中表示を載せる内側の円。
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(onFill),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner uses the fill color on the onFill circle, the reverse of the outer pill.
            if (busy) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = fill)
            } else {
                // By default the icon takes the fill color and the label takes onFill. A non-null
                // ink overrides both. The icon has no description because the label text already
                // names the button.
                Icon(icon, null, tint = if (enabled) (ink ?: fill) else c.inkMuted)
            }
        }
        Text(
            label,
            color = if (enabled) (ink ?: onFill) else c.inkMuted,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** 幅は modifier に従う副ボタン。 */
@Composable
fun PillButton(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    tonal: Boolean = false,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first, so it sets the width or weight. Height, shape and padding
    // are then fixed here.
    val c = Beacon.colors
    Row(
        modifier
            .height(48.dp)
            .clip(CircleShape)
            .background(if (tonal) c.primaryContainer else c.surfaceContainer)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Space.s4),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s2, Alignment.CenterHorizontally),
    ) {
        // Tonal switches both the background and this shared ink color for the icon and the text.
        val ink = if (tonal) c.onPrimaryContainer else c.ink
        Icon(icon, null, Modifier.size(20.dp), tint = ink)
        Text(label, color = ink, style = MaterialTheme.typography.labelLarge)
    }
}

/** 円ボタン＋下キャプション。 */
@Composable
fun ActionButton(
    icon: ImageVector,
    label: String,
    fill: Color = Beacon.colors.primaryContainer,
    onFill: Color = Beacon.colors.onPrimaryContainer,
    onClick: () -> Unit,
) {
    val c = Beacon.colors
    // Only the 56dp circle is clickable, not the caption under it.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // onClickLabel reuses the caption as the accessibility name of the action.
        Box(
            Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(fill)
                .clickable(onClickLabel = label, role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, tint = onFill)
        }
        Text(label, style = MaterialTheme.typography.labelMedium, color = c.ink)
    }
}

/** 単一行テキスト入力。[placeholder] はラベルをプレースホルダとして使う。 */
@Composable
fun Field(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    prefix: String? = null,
    password: Boolean = false,
    ascii: Boolean = true,
    placeholder: Boolean = false,
    trailing: @Composable () -> Unit = {},
) {
    // The label either sits above the box or, when placeholder is true, shows inside the box only
    // while the value is empty.
    val c = Beacon.colors
    Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
        if (!placeholder) Text(label, style = MaterialTheme.typography.labelMedium, color = c.inkMuted)
        // decorationBox draws the whole 56dp row. Compose requires the inner text field to be
        // called exactly once inside it.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            visualTransformation = if (password) PasswordVisualTransformation()
                                   else VisualTransformation.None,
            decorationBox = { inner ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(c.surfaceContainer)
                        .padding(horizontal = Space.s4),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                ) {
                    // The prefix is shown only. It is never part of value and never reaches
                    // onChange.
                    if (prefix != null) {
                        Text(prefix, color = c.inkMuted, style = MaterialTheme.typography.bodyLarge)
                    }
                    // The box takes the width between the prefix and the trailing slot. The
                    // placeholder text is drawn under the inner field in the same box, so it
                    // disappears after the first character.
                    Box(Modifier.weight(1f)) {
                        if (placeholder && value.isEmpty()) {
                            Text(label, color = c.inkMuted, style = MaterialTheme.typography.bodyLarge)
                        }
                        inner()
                    }
                    // The trailing content sits at the end of the row, after the weighted text
                    // box.
                    trailing()
                }
            },
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = c.ink),
            cursorBrush = SolidColor(c.primary),
            modifier = Modifier.semantics { contentDescription = label },
            keyboardOptions = KeyboardOptions(
                keyboardType = when {
                    // Password wins over ascii. Because ascii defaults to true, the plain Text
                    // keyboard appears only when both are false. The masking only changes what is
                    // shown, and onChange still gets the real characters.
                    password -> KeyboardType.Password
                    ascii -> KeyboardType.Ascii
                    else -> KeyboardType.Text
                },
            ),
        )
    }
}

/** 6桁コード入力。数字以外は捨て、6桁までに切り詰める。 */
@Composable
fun CodeInput(value: String, onChange: (String) -> Unit) {
    val c = Beacon.colors
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        Text("アプリに出た6桁", style = MaterialTheme.typography.labelMedium, color = c.inkMuted)
        // Every edit, including a paste, is cleaned before it reaches the caller. For example,
        // "12a3 4567" keeps only digits to give "1234567", then take(6) gives "123456". A value
        // passed in by the caller is not cleaned here.
        BasicTextField(
            value = value,
            onValueChange = { onChange(it.filter { ch -> ch.isDigit() }.take(6)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            cursorBrush = SolidColor(Color.Transparent),
            decorationBox = {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // The box at index value.length gets the border as the next slot to fill. With
                    // "12" the third box is bordered, and with all six digits no box is.
                    repeat(6) { i ->
                        Box(
                            Modifier
                                .size(width = 44.dp, height = 56.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(c.surfaceContainer)
                                .then(
                                    if (i == value.length) Modifier.border(2.dp, c.primary, RoundedCornerShape(14.dp))
                                    else Modifier,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // getOrNull returns null past the end of the value, so empty boxes get
                            // blank text. A value longer than six characters shows only its first
                            // six.
                            Text(
                                value.getOrNull(i)?.toString() ?: "",
                                color = c.ink,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            },
            modifier = Modifier.semantics { contentDescription = "確認コード" },
        )
    }
}

/** 2者またはそれ以上の切替。 */
@Composable
fun Segmented(
    options: List<Pair<ImageVector?, String>>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    // Every option gets an equal share of the width. A selected index outside the list highlights
    // nothing, and tapping the selected option still calls onSelect.
    val c = Beacon.colors
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(CircleShape)
            .background(c.surfaceContainer)
            .padding(Space.s1),
    ) {
        // Each pair is destructured into an optional icon and a label. A null icon leaves only the
        // text.
        options.forEachIndexed { i, (icon, label) ->
            val on = i == selected
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(if (on) c.surface else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(i) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Space.s2, Alignment.CenterHorizontally),
            ) {
                // Only the selected option gets the surface background and full ink. The others
                // stay transparent with muted ink.
                val ink = if (on) c.ink else c.inkMuted
                if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = ink)
                Text(label, color = ink, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/** 完了状態つきの手順行。 */
@Composable
fun StepRow(done: Boolean, number: Int, label: String, trailing: String? = null) {
    val c = Beacon.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.s4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Done steps show a check on the freeFill color. Pending steps show their number on the
        // primary color.
        Box(
            Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(if (done) c.freeFill else c.primary),
            contentAlignment = Alignment.Center,
        ) {
            if (done) Icon(BeaconIcons.check, null, Modifier.size(18.dp), tint = c.onFreeFill)
            else Text("$number", color = c.onPrimary, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        }
        // The weighted label pushes the optional trailing text to the end edge.
        Text(label, Modifier.weight(1f), color = c.ink, style = MaterialTheme.typography.bodyLarge)
        if (trailing != null) {
            Text(trailing, color = c.inkMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** エラー行。[text] が null なら何も表示しない。 */
@Composable
fun ErrorLine(text: String?) {
    // Returning early emits nothing, so a null error also adds no spacedBy gap in a parent column
    // such as Page's content.
    if (text == null) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the text both use the danger color. The icon has no description because the
        // message text carries the meaning.
        Icon(BeaconIcons.warning, null, Modifier.size(18.dp), tint = Beacon.colors.danger)
        Text(text, color = Beacon.colors.danger, style = MaterialTheme.typography.bodyMedium)
    }
}
