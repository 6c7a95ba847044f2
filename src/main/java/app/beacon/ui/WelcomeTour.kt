/*
 * Shows a first-run tour as a horizontal pager over the title and body pairs in TOUR, with
 * position dots under it and an effect that turns to the next page on a timer. Each page is a
 * TourCard, which picks an illustration by page index and sets the title and body below it. The
 * illustrations are laid out by absolute dp offsets through Modifier.at inside a fixed 300 by 200
 * dp frame, and are drawn from Canvas lines and curves plus small circle parts. The timer effect
 * is keyed on the settled page, the drag state and the reduced-motion flag, so any change to one
 * of them cancels the pending wait and starts the count again.
 */
package app.beacon.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beacon.R
import app.beacon.core.api.models.Availability
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import kotlinx.coroutines.delay

/**
 * ツアー各ページの (タイトル, 本文)。図は TourCard でページ番号ごとに描く。
 */
private val TOUR = listOf(
    // 1 枚目はブランド提示。
    "Beacon" to "気軽に集まろう。",
    // タイトルは \n で複数行にする。
    "ひまな友達から\n先に届く" to "「今からごはん行ける人？」が、\nひまな友達にまとめて届きます",
    "行きたいお店を、\nそのまま募集に" to "Googleマップで共有すると、\n場所の入った募集が作れます",
    "集まる友達が、\nいまどこか分かる" to "向かっている友達の位置が、\n地図で見られます",
    "帰りは、同じ方向の\n車に乗せてもらおう" to "同じ方向に帰る友達の車に、\n「乗ってく？」で乗せてもらえます",
    "知らない人には、\n何も見えない" to "位置も募集も、\n友達にしか見えません",
)

/** 次のページへ進むまでのミリ秒。押さなくても進む。 */
private const val TOUR_MS = 5_000L

/**
 * 初回のツアー。一定時間ごとに次のページへ送る。
 * 触っている間と、reduced motion の端末では送らない。
 */
@Composable
fun WelcomeTour(modifier: Modifier = Modifier) {
    val colors = Beacon.colors
    val reducedMotion = rememberReducedMotion()
    // The page count comes from TOUR.size, but TourCard picks art by index and sends every index
    // from 5 upward to PrivateArt, so a new TOUR entry also needs a new case there.
    val pager = rememberPagerState { TOUR.size }
    // 触っている間は送らない(読んでいる途中で変わる)。reduced motion は
    // 送らない(動きを選んでいる人へ動きを足さない)。
    val dragged by pager.interactionSource.collectIsDraggedAsState()
    // カウントは「そのページに来た時」から進める。
    LaunchedEffect(pager.settledPage, dragged, reducedMotion) {
        // Returning early leaves the effect idle until one of its keys changes, for example when a
        // drag ends and dragged goes back to false.
        if (reducedMotion || dragged) return@LaunchedEffect
        delay(TOUR_MS)
        // The modulo wraps the last page back to the brand page: with six pages, settled page 5
        // gives (5 + 1) % 6 = 0. Once the scroll settles, settledPage changes and relaunches this
        // effect, which keeps the loop going.
        pager.animateScrollToPage((pager.settledPage + 1) % TOUR.size)
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, modifier = modifier) {
        HorizontalPager(state = pager, modifier = Modifier.fillMaxWidth()) { page ->
            TourCard(page)
        }
        // ページ位置の dot。今のページだけ横に伸ばす。
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = Space.s6)) {
            // One dot for each TOUR entry, in page order.
            for (i in TOUR.indices) {
                // Each dot keeps its own width animation between 8 and 24 dp. It follows
                // currentPage rather than settledPage, so the dot moves during a swipe before the
                // pager settles.
                val w by animateDpAsState(
                    targetValue = if (i == pager.currentPage) 24.dp else 8.dp,
                    label = "dot",
                )
                // The height stays 8 dp while the width animates, so the CircleShape clip turns
                // the 24 dp dot into a pill and keeps the 8 dp one round.
                Box(
                    Modifier
                        .size(w, 8.dp)
                        .clip(CircleShape)
                        .background(if (i == pager.currentPage) colors.primary else colors.outlineStrong),
                )
            }
        }
    }
}

/**
 * Draws one tour page: the art for index i in a fixed frame, then the title and body from TOUR[i].
 * An index outside TOUR.indices throws at the lookup before any art is chosen.
 */
@Composable
internal fun TourCard(i: Int) {
    val colors = Beacon.colors
    val (title, body) = TOUR[i]
    Column(Modifier.fillMaxWidth().padding(horizontal = Space.s6), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Every art coordinate below is measured from the top-left corner of this 300 by 200 dp
        // frame, because TopStart alignment stacks all children at its origin before Modifier.at
        // shifts them.
        Box(Modifier.size(width = 300.dp, height = 200.dp), contentAlignment = Alignment.TopStart) {
            when (i) {
                // The brand mark is 310 dp, wider than the 300 dp frame, and sits 30 dp below
                // centre, so it spills past the frame edges and toward the title.
                0 -> Image(
                    painter = painterResource(R.drawable.ic_launcher_foreground),
                    contentDescription = null,
                    // 枠より大きく描くため requiredSize で親の制約を無視する。
                    modifier = Modifier.align(Alignment.Center).offset(y = 30.dp).requiredSize(310.dp),
                    colorFilter = ColorFilter.tint(colors.primary),
                )
                // Pages 1 to 4 each have their own art, in the same order as TOUR.
                1 -> ReachArt()
                2 -> ShareArt()
                3 -> EtaArt()
                4 -> RideArt()
                else -> PrivateArt()
            }
        }
        // タイトルは図の下に置く。1 枚目だけ大きく出す。
        Text(
            title,
            color = colors.ink,
            fontSize = if (i == 0) 44.sp else 26.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = if (i == 0) 52.sp else 36.sp,
            modifier = Modifier.padding(top = 28.dp),
        )
        // The 10 dp top padding keeps the body close under the title, while the title has 28 dp
        // above it.
        Text(body, color = colors.inkMuted, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 24.sp, modifier = Modifier.padding(top = 10.dp))
    }
}

/** 図の中の絶対配置。座標は dp で揃える。 */
internal fun Modifier.at(x: Int, y: Int): Modifier =
    this.offset(x.toFloat().dp, y.toFloat().dp)

// ─── 図 ───────────────────────────────────────────────────────────────
@Composable
private fun ReachArt() {
    val colors = Beacon.colors
    // 中央の自分から、届いた友達へ点線を引く。
    Canvas(Modifier.fillMaxSize()) {
        // (150, 100) is the middle of the 300 by 200 frame. The "ひ" circle at (124, 74) with size
        // 52 is centred there: 124 + 26 = 150 and 74 + 26 = 100.
        val center = Offset(150.dp.toPx(), 100.dp.toPx())
        // Each endpoint is the centre of a friend ring below, for example (34, 14) + 26 = (60,
        // 40). The lines are drawn first, so the circles paint over both ends.
        for ((tx, ty) in listOf(60 to 40, 250 to 48, 262 to 150)) {
            drawLine(color = colors.primary, start = center, end = Offset(tx.dp.toPx(), ty.dp.toPx()), strokeWidth = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 6.dp.toPx())))
        }
    }
    Initial("ひ", 52, Modifier.at(124, 74), colors.primary, colors.onPrimary)
    // 届いた友達はリングで囲み、空き状態で出す。
    for ((c, cx, cy) in listOf(Triple("悠", 34, 14), Triple("美", 224, 22), Triple("健", 236, 124))) {
        // A 52 dp ring with a 44 dp avatar offset by 4 dp leaves 4 dp on each side, so the avatar
        // sits centred inside the ring.
        Box(Modifier.at(cx, cy).size(52.dp).border(2.dp, colors.primary, CircleShape))
        Box(Modifier.at(cx + 4, cy + 4)) {
            // Only the three ringed friends get the FREE availability; the faded ones below are
            // passed no status.
            Avatar(c, null, 44.dp, FREE)
        }
    }
    // 届かない友達は薄く出す。
    Box(Modifier.at(30, 134).alpha(0.45f)) {
        Avatar("彩", null, 44.dp)
    }
    Box(Modifier.at(140, 6).alpha(0.45f)) {
        Avatar("翔", null, 36.dp)
    }
}

@Composable
private fun ShareArt() {
    val colors = Beacon.colors
    // MapTile fills this 130 by 160 dp box, not the whole frame, because its fillMaxSize is
    // bounded by this parent.
    Box(Modifier.at(8, 20).size(130.dp, 160.dp), contentAlignment = Alignment.TopStart) {
        MapTile {
            // 地図のタイル
            Canvas(Modifier.fillMaxSize()) {
                // Road ends go past the tile (-10 and 170 dp), and the tile's rounded clip cuts
                // them at its edge.
                roads(colors.mapRoad, listOf(
                    Triple(-10f to 50f, 140f to 30f, 10),
                    Triple(40f to -10f, 70f to 170f, 8),
                ))
            }
            // The 32 dp pin at x 49 is centred on the 130 dp tile: 49 + 16 = 65.
            Icon(BeaconIcons.pin, null, Modifier.at(49, 44).size(32.dp), colors.danger)
            // 共有ボタン
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = Space.s4)
                    .height(32.dp)
                    .clip(CircleShape)
                    .background(colors.surface)
                    .border(1.dp, colors.outline, CircleShape)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(Space.s1),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(BeaconIcons.share, null, Modifier.size(16.dp), colors.ink)
                Text("共有", color = colors.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
    // 矢印は地図と募集カードの間に置く。
    Icon(BeaconIcons.next, null, Modifier.at(144, 88).size(24.dp), colors.primary)
    // 場所の入った募集カード
    Column(
        Modifier
            .at(172, 36)
            .width(120.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(colors.surface)
            .border(1.dp, colors.outline, RoundedCornerShape(20.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(Space.s1),
        horizontalAlignment = Alignment.Start,
    ) {
        Chip("募集", Modifier, colors.primaryContainer, colors.onPrimaryContainer)
        Text("焼肉 かどや", color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s1), verticalAlignment = Alignment.CenterVertically) {
            Icon(BeaconIcons.pin, null, Modifier.size(14.dp), colors.inkMuted)
            Text("駅前通り", color = colors.inkMuted, fontSize = 12.sp)
        }
        Text("19:00 ・ 2 / 4", color = colors.inkMuted, fontSize = 12.sp)
    }
}

@Composable
private fun EtaArt() {
    // 中心の自分と、向かっている友達の位置。
    MapTile {
        val colors = Beacon.colors
        // 道路(淡色)
        Canvas(Modifier.fillMaxSize()) {
            val road = colors.mapRoad
            // Here the tile fills the whole frame. The 320 dp horizontal road runs past the 300 dp
            // right edge and is clipped, and the two roads cross at (160, 100).
            roads(road, listOf(
                Triple(0f to 100f, 320f to 100f, 10),
                Triple(160f to 0f, 160f to 200f, 8),
            ))
        }
        Initial("ひ", 44, Modifier.at(130, 80), colors.primary, colors.onPrimary)
        for ((c, cx, cy) in listOf(
            Triple("悠", 44, 24),
            Triple("美", 238, 30),
            Triple("健", 44, 138),
            Triple("彩", 232, 138),
        )) {
            // Without colours passed, Initial falls back to the road colour and ink, so these
            // friends look lighter than the primary-coloured self.
            Initial(c, 36, Modifier.at(cx, cy))
        }
    }
}

@Composable
private fun RideArt() {
    // 同じ方向へ帰る車と、乗せてもらう友達。
    MapTile {
        val colors = Beacon.colors
        Canvas(Modifier.fillMaxSize()) {
            val road = colors.mapRoad
            // The horizontal road sits at y 150 here, lower than in EtaArt.
            roads(road, listOf(
                Triple(0f to 150f, 320f to 150f, 10),
                Triple(160f to 0f, 160f to 200f, 8),
            ))
            // 帰り道を点線で描く
            val path = curve(40f to 56f, 130f to 76f, 80f to 70f)
            // The route is a quadratic curve from (40, 56) to (80, 70), bent toward (130, 76). It
            // is dashed 6 dp on and 9 dp off, and stroked in primary so it stands out from the
            // roads.
            drawPath(path, color = colors.primary, style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 9.dp.toPx()))))
        }
        // A 48 dp pin dot, with its icon at 24 dp because IconDot halves the size.
        IconDot(BeaconIcons.pin, 48, Modifier.at(120, 96), colors.primary, colors.onPrimary)
        Initial("美", 38, Modifier.at(232, 30), colors.primaryContainer, colors.primary)
        Initial("ひ", 40, Modifier.at(30, 128), colors.primary, colors.onPrimary)
    }
}

@Composable
private fun PrivateArt() {
    val colors = Beacon.colors
    // 鍵の付いた輪の内側に友達、外側の知らない人は薄い「?」で出す。
    Box(
        Modifier
            .at(70, 10)
            .size(180.dp)
            .border(2.dp, colors.primary, CircleShape),
    )
    // The ring spans (70, 10) to (250, 190), so its centre is (160, 100). The 48 dp lock at (136,
    // 76) has the same centre: 136 + 24 = 160 and 76 + 24 = 100.
    IconDot(BeaconIcons.lock, 48, Modifier.at(136, 76), colors.primary, colors.onPrimary)
    for ((c, cx, cy) in listOf(Triple("悠", 96, 32), Triple("美", 186, 40), Triple("健", 112, 130), Triple("彩", 182, 128))) {
        Initial(c, 38, Modifier.at(cx, cy))
    }
    // Both "?" circles sit outside the ring: this one ends at x 48, left of 70, and the next
    // starts at x 262, right of 250.
    Initial("?", 40, Modifier.at(8, 80).alpha(0.35f), colors.surfaceContainer, colors.inkMuted)
    Initial("?", 34, Modifier.at(262, 70).alpha(0.35f), colors.surfaceContainer, colors.inkMuted)
}

// ─── 部品 ─────────────────────────────────────────────────────────────
@Composable
private fun MapTile(content: @Composable BoxScope.() -> Unit) {
    // clip comes before background, so both the fill and the children are cut to the 24 dp rounded
    // corners.
    Box(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(24.dp))
            .background(Beacon.colors.surfaceContainer),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * Each triple holds a start point, an end point and a stroke width, all in dp. toPx converts them,
 * so the roads scale with screen density like the rest of the frame.
 */
internal fun DrawScope.roads(color: Color, lines: List<Triple<Pair<Float, Float>, Pair<Float, Float>, Int>>) {
    for ((a, b, w) in lines) {
        drawLine(color, Offset(a.first.dp.toPx(), a.second.dp.toPx()), Offset(b.first.dp.toPx(), b.second.dp.toPx()), strokeWidth = w.dp.toPx())
    }
}

/**
 * Only builds the path, from a to b bent toward ctrl in dp; the caller draws it and chooses the
 * stroke.
 */
internal fun DrawScope.curve(a: Pair<Float, Float>, ctrl: Pair<Float, Float>, b: Pair<Float, Float>): Path =
    Path().apply {
        moveTo(a.first.dp.toPx(), a.second.dp.toPx())
        quadraticTo(ctrl.first.dp.toPx(), ctrl.second.dp.toPx(), b.first.dp.toPx(), b.second.dp.toPx())
    }

@Composable
internal fun Initial(text: String, size: Int, modifier: Modifier, fill: Color = Beacon.colors.mapRoad, ink: Color = Beacon.colors.ink) {
    Box(modifier.size(size.dp).clip(CircleShape).background(fill), contentAlignment = Alignment.Center) {
        // Text size is 36 % of the circle size, for example 52 gives 18.72 sp. Because it is sp,
        // it also grows with the user's font scale.
        Text(text, fontSize = (size * 0.36f).sp, color = ink, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun IconDot(icon: ImageVector, size: Int, modifier: Modifier, fill: Color, ink: Color) {
    Box(modifier.size(size.dp).clip(CircleShape).background(fill), contentAlignment = Alignment.Center) {
        // The icon is half the circle, for example 48 gives 24 dp, with integer division for odd
        // sizes.
        Icon(icon, null, Modifier.size((size / 2).dp), ink)
    }
}

@Composable
internal fun Chip(text: String, modifier: Modifier, fill: Color, ink: Color) {
    // Padding comes after clip and background, so the 12 dp sides are inside the filled pill,
    // while the height stays fixed at 28 dp.
    Box(modifier.height(28.dp).clip(CircleShape).background(fill).padding(horizontal = Space.s3), contentAlignment = Alignment.Center) {
        Text(text, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

// ReachArt で届いた友達に付ける空き状態
private val FREE = Availability(Availability.Status.FREE, 0L)
