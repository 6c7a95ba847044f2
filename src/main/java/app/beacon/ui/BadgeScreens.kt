/*
 * Draws profile badges as coloured pill chips and provides a screen for choosing which ones to
 * show. BadgeChip takes a background and text colour pair from COLORS by the badge's colour key
 * and swaps the pair when the theme surface is dark. Badges with an event id go to EventBadgeChip
 * instead, which always uses the "official" pair and can put an image inside a circle.
 * BadgesScreen loads the badges, keeps a local list of shown ids whose order is the display order,
 * and hands that list to saveBadges on save; PickRow taps add ids to that list or remove them.
 */
package app.beacon.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.core.api.models.Badge
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

// ─── 称号 ──────────────────────────────────────────────
// 背景の明るさがこれ未満ならダークとみなし、色を入れ替える
private const val DARK = 0.5f
/**
 * Cap on the shown list in BadgesScreen, checked before each add; removals are never limited.
 */
const val MAX_BADGES = 3

// アイコン名 → アイコン
private val ICONS = mapOf(
    "shield" to BeaconIcons.shield,
    "star" to BeaconIcons.star,
    "flag" to BeaconIcons.flag,
    "medal" to BeaconIcons.medal,
)
// 背景/文字
private val COLORS = mapOf(
    "blue" to (Color(0xFFCDEBFA) to Color(0xFF00344F)),
    "yellow" to (Color(0xFFFFF0C2) to Color(0xFF6B4E00)),
    "purple" to (Color(0xFFEDE5FF) to Color(0xFF4B2E83)),
    "official" to (Color(0xFFEDE5FF) to Color(0xFF4B2E83)), // 集まりの称号
    "green" to (Color(0xFFDDF3E6) to Color(0xFF1F5E3B)),
    "pink" to (Color(0xFFFFE0EC) to Color(0xFF7A1F45)),
)

// 1 個ぶんのチップ
@Composable
fun BadgeChip(badge: Badge, bitmap: ImageBitmap? = null) {
    // 集まりの称号は専用のチップで出す
    if (badge.eventId != null) { EventBadgeChip(badge.name, bitmap); return }
    // luminance() runs from 0 to 1, so a white surface (1.0) keeps the pale-background pair, while
    // a near-black surface falls below 0.5 and gets the swapped pair.
    val dark = Beacon.colors.surface.luminance() < DARK
    // A colour key missing from COLORS, or a null one, falls back to the theme's surfaceContainer
    // background with ink text.
    val base = COLORS[badge.color] ?: (Beacon.colors.surfaceContainer to Beacon.colors.ink)
    // In dark mode the pair is swapped: the deep colour becomes the background and the pale one
    // the text, so contrast stays high.
    val (bg, fg) = if (dark) base.second to base.first else base
    Row(
        Modifier.height(28.dp).clip(CircleShape).background(bg)
            .padding(start = Space.s2, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An unknown icon name shows the flag; the icon has no content description because the
        // name text beside it already says what the chip is.
        Icon(ICONS[badge.icon] ?: BeaconIcons.flag, null, Modifier.size(16.dp), tint = fg)
        Text(badge.name, color = fg, style = MaterialTheme.typography.labelMedium)
    }
}

// 集まりの称号。色は "official" に固定
@Composable
fun EventBadgeChip(name: String, bitmap: ImageBitmap? = null, big: Boolean = false, onImage: (() -> Unit)? = null) {
    val dark = Beacon.colors.surface.luminance() < DARK
    val base = COLORS.getValue("official")
    val (bg, fg) = if (dark) base.second to base.first else base
    // big は大きめの表示。h はチップの高さ、d は画像の円の直径
    val h = if (big) 44f else 28f; val d = if (big) 32f else 22f
    // The start padding is (h - d) / 2, so the image circle sits as far from the left edge as from
    // the top: 6dp when big (44 - 32) and 3dp otherwise (28 - 22).
    Row(
        Modifier.height(h.dp).clip(CircleShape).background(bg)
            .padding(start = ((h - d) / 2).dp, end = if (big) 20.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(if (big) 10.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 前面色の円に画像かアイコンを出す。onImage があれば押せる
        Box(
            Modifier.size(d.dp).clip(CircleShape).background(fg)
                .then(if (onImage != null) Modifier.clickable(onClickLabel = "画像", onClick = onImage) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // The bitmap is cropped to fill the circle. Without one, a camera icon hints that the
            // circle can be tapped when onImage is set, otherwise a medal is shown; either icon is
            // half the circle's diameter and tinted with the chip background.
            if (bitmap != null) Image(bitmap, "集まりの画像", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Icon(if (onImage != null) BeaconIcons.camera else BeaconIcons.medal, null, Modifier.size((d / 2).dp), tint = bg)
        }
        Text(name, color = fg, style = if (big) MaterialTheme.typography.titleMedium else MaterialTheme.typography.labelMedium,
            maxLines = 1)
    }
}

// 中央寄せで折り返して並べる
@Composable
fun BadgeRow(list: List<Badge>, image: (Badge) -> ImageBitmap? = { null }) {
    // Chips wrap onto new lines and each line is centred; with the default image lambda every chip
    // gets null and so shows an icon.
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = Arrangement.spacedBy(Space.s2, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(Space.s2),
    ) { list.forEach { BadgeChip(it, image(it)) } }
}

// 最大3つ。上で使う順に並べる
@Composable
fun BadgesScreen(model: FriendsModel, nav: Nav) {
    val c = Beacon.colors
    // 選んだ順がそのまま表示順になる
    val shown = remember { androidx.compose.runtime.mutableStateListOf<String>() }
    // Keyed on Unit, so loading runs once when the screen enters composition.
    LaunchedEffect(Unit) { model.loadBadges() }
    // 称号が読み込まれたら、表示中のものを表示順で取り直す
    LaunchedEffect(model.badges) {
        shown.clear()
        // A null or non-positive shownOrder counts as not shown. For example, orders 2, null and 1
        // give the ids of the order-1 badge first and then the order-2 badge.
        shown += model.badges.filter { (it.shownOrder ?: 0) > 0 }.sortedBy { it.shownOrder }.map { it.id }
    }
    Column(Modifier.fillMaxSize().background(c.surface).systemBarsPadding()) {
        TopBar("称号", { nav.back() }) {
            // Disabled while the model is busy; toList() passes a copy, so later edits to the
            // state list do not change what is being saved, and nav.back is handed to saveBadges
            // as its callback.
            SaveButton(!model.busy, { model.saveBadges(shown.toList()) { nav.back() } })
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = Space.s4)) {
            Row(Modifier.fillMaxWidth().padding(top = Space.s4, bottom = Space.s1)) {
                Text("プロフィールに表示", Modifier.weight(1f), color = c.inkMuted, style = MaterialTheme.typography.labelLarge)
                Text("${shown.size} / 3", color = c.inkMuted, style = MaterialTheme.typography.labelLarge)
            }
            // Shown ids with no matching badge are skipped, and each row's number is its position
            // in the list plus one.
            shown.mapNotNull { id -> model.badges.firstOrNull { it.id == id } }
                .forEach { b -> PickRow(b, shown.indexOf(b.id) + 1, b.eventId?.let { id -> model.eventImage(id, b.image) }) { shown.remove(b.id) } }
            HorizontalDivider(Modifier.padding(top = Space.s3), color = c.outline)
            Text("持っている称号", Modifier.padding(top = Space.s4, bottom = Space.s1),
                color = c.inkMuted, style = MaterialTheme.typography.labelLarge)
            model.badges.filter { it.id !in shown }
                .forEach { b -> PickRow(b, 0, b.eventId?.let { id -> model.eventImage(id, b.image) }) { if (shown.size < MAX_BADGES) shown += b.id } }
            ErrorLine(model.error)
        }
    }
}

// 右の丸を押すと選ぶ/外す。order が 0 なら未選択
@Composable
private fun PickRow(badge: Badge, order: Int, bitmap: ImageBitmap?, onClick: () -> Unit) {
    val c = Beacon.colors
    Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
        BadgeChip(badge, bitmap)
        Spacer(Modifier.weight(1f))
        // A 48dp square gives a touch target much larger than the 28dp circle, and the checkbox
        // role together with stateDescription tells screen readers whether the badge is shown and
        // at which position.
        Box(Modifier.size(48.dp)
            .clickable(role = Role.Checkbox, onClick = onClick)
            // 番号は選んだ順＝表示順
            .semantics { stateDescription = if (order > 0) "${order}番目に表示中" else "表示していません" },
            contentAlignment = Alignment.Center) {
            // A selected badge shows a filled circle with its number; an unselected one shows an
            // empty outlined circle.
            if (order > 0)
                Box(Modifier.size(28.dp).clip(CircleShape).background(c.primary), Alignment.Center) {
                    Text(order.toString(), color = c.onPrimary, style = MaterialTheme.typography.labelLarge)
                }
            else Box(Modifier.size(28.dp).border(2.dp, c.inkMuted, CircleShape))
        }
    }
}
