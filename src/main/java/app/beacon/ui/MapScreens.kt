/*
 * Renders the recruitment map and the lights drawn on it. BeaconMap loads recruitments, asks for
 * location permission, and places a BeaconPin for each shown recruitment and an OfficialPin for
 * each official event as Mapbox view annotations. Both pin kinds hand their numbers to
 * BeaconLight, which draws the pulsing ring and, on a tilted map, a light pillar. A long press
 * stores a point, which drives both a marker and a bottom sheet whose button passes the
 * coordinates to create. The camera pitch is read once per composition and passed to every pin, so
 * pillars follow the map's tilt.
 */
package app.beacon.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import app.beacon.RecruitModel
import app.beacon.core.api.models.OfficialEvent
import app.beacon.core.api.models.Recruitment
import app.beacon.core.api.models.UserSummary
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.extension.compose.MapEffect
import com.mapbox.maps.extension.compose.MapboxMap
import com.mapbox.maps.extension.compose.animation.viewport.rememberMapViewportState
import com.mapbox.maps.extension.compose.annotation.ViewAnnotation
import com.mapbox.maps.extension.compose.style.standard.LightPresetValue
import com.mapbox.maps.extension.compose.style.standard.MapboxStandardStyle
import com.mapbox.maps.extension.compose.style.standard.ThemeValue
import com.mapbox.maps.extension.compose.style.standard.rememberStandardStyleState
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions
import com.mapbox.maps.viewannotation.geometry
import kotlin.math.cos

/**
 * Mapbox points take longitude first, so these are always passed as fromLngLat(TOKYO_LNG,
 * TOKYO_LAT).
 */
private const val TOKYO_LAT = 35.681
private const val TOKYO_LNG = 139.767

// 光柱の最大の高さ
private val PILLAR_MAX = 240.dp
// 灯の足もとの輪の幅
private val RING = 140.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BeaconMap(
    r: RecruitModel,
    avatar: (UserSummary) -> ImageBitmap?,
    // ロゴ・帰属表示・現在地ボタンを下に隠れないよう持ち上げる余白
    bottomPadding: PaddingValues,
    officials: List<OfficialEvent>,
    openOfficial: (String) -> Unit,
    create: (lat: Double, lng: Double) -> Unit,
    open: (String) -> Unit,
) {
    val colors = Beacon.colors
    // The long-pressed location; non-null shows both the marker annotation and the bottom sheet,
    // and setting it back to null hides both.
    var point by remember { mutableStateOf<Point?>(null) }
    val dark = isSystemInDarkTheme()
    // 動きを減らす設定なら灯のアニメーションを止める
    val still = rememberReducedMotion()

    // Either fine or coarse being granted is enough to call r.locate(); if both are denied nothing
    // happens until the locate button asks again.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        if (granted.values.any { it }) r.locate()
    }

    // 初回：投稿を読み込み、位置情報の許可を求める
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the refresh and the permission prompt run once each time BeaconMap
        // enters composition, with the refresh started first.
        r.refresh()
        permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    // 初期表示は東京駅の周辺
    val viewport = rememberMapViewportState {
        setCameraOptions { center(Point.fromLngLat(TOKYO_LNG, TOKYO_LAT)); zoom(13.0) }
    }
    // 現在地が届くたびに寄る
    LaunchedEffect(r.here) {
        // Keyed on r.here, so the camera flies on every new value; a null value does nothing and
        // leaves the camera where it is.
        r.here?.let { (lat, lng) ->
            viewport.flyTo(CameraOptions.Builder().center(Point.fromLngLat(lng, lat)).zoom(14.0).build())
        }
    }
    // 現在地ボタン：現在地があれば追従に切り替える。なければ許可を聞き直す。
    // ズームと傾きはここで決め直す
    val onLocate = {
        if (r.here == null) {
            permission.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
        } else {
            // Follow mode pins pitch to 0 and zoom to 14, and passes a null bearing so the
            // viewport does not set it.
            viewport.transitionToFollowPuckState(
                FollowPuckViewportStateOptions.Builder().bearing(null).pitch(0.0).zoom(14.0).build(),
            )
        }
    }

    // Before the camera state exists the pitch counts as 0, which gives lean 0 in BeaconLight and
    // therefore no pillars.
    val pitch = viewport.cameraState?.pitch ?: 0.0
    Box {
        // The empty compass and scaleBar slots hide those widgets, and the long-click listener
        // returns true to consume the gesture, replacing any earlier point.
        MapboxMap(
            compass = { },
            scaleBar = { },
            logo = { Logo(contentPadding = bottomPadding) },
            attribution = { Attribution(contentPadding = bottomPadding) },
            mapViewportState = viewport,
            onMapLongClickListener = { p -> point = p; true },
            style = {
                MapboxStandardStyle(
                    standardStyleState = rememberStandardStyleState {
                        // Both values are set inside the remember initializer, so they are chosen
                        // when the style state is first created.
                        configurationsState.lightPreset = if (dark) LightPresetValue.NIGHT else LightPresetValue.DAY
                        configurationsState.theme = ThemeValue.MONOCHROME
                    },
                )
            },
        ) {
            // Keyed on Unit, so the location puck is enabled once for this map view.
            MapEffect(Unit) { mapView ->
                // 現在地のパックを表示する
                mapView.location.updateSettings { enabled = true }
            }

            // 表示対象の募集ごとに灯を置く
            r.recruitments.filter(::shown).forEach { recruitment ->
                val place = r.payload(recruitment)?.place
                // Keying by id keeps each annotation tied to its recruitment when the filtered
                // list changes order or length.
                key(recruitment.id) {
                    // 場所が分かればその座標、なければグリッドの座標に置く
                    ViewAnnotation(
                        options = ViewAnnotationOptions.Builder()
                            .geometry(place?.let { Point.fromLngLat(it.lng, it.lat) }
                                ?: Point.fromLngLat(recruitment.grid.lng, recruitment.grid.lat))
                            .variableAnchors(listOf(ViewAnnotationAnchorConfig.Builder().anchor(ViewAnnotationAnchor.CENTER).build()))
                            // 灯は同じ位置に重なるのを許す
                            .allowOverlap(true)
                            .allowOverlapWithPuck(true)
                            .build(),
                    ) {
                        // The avatar lookup runs on every recomposition of this pin; a null bitmap
                        // is passed through to Avatar as is.
                        BeaconPin(
                            r = recruitment,
                            image = avatar(recruitment.host),
                            pitch = pitch,
                            still = still,
                            onClick = { open(recruitment.id) },
                        )
                    }
                }
            }
            // Anchored at BOTTOM so the tip of the pin icon sits on the pressed point; unlike the
            // lights, it is not allowed to overlap the puck.
            point?.let { p ->
                ViewAnnotation(
                    options = ViewAnnotationOptions.Builder()
                        .geometry(p)
                        .variableAnchors(listOf(ViewAnnotationAnchorConfig.Builder().anchor(ViewAnnotationAnchor.BOTTOM).build()))
                        .allowOverlap(true)
                        .build(),
                ) {
                    androidx.compose.material3.Icon(BeaconIcons.pin, null, Modifier.size(40.dp), tint = colors.primary)
                }
            }
            // 公式イベントの灯
            officials.forEach { e ->
                key(e.id) {
                    ViewAnnotation(
                        options = ViewAnnotationOptions.Builder()
                            .geometry(Point.fromLngLat(e.lng, e.lat))
                            .variableAnchors(listOf(ViewAnnotationAnchorConfig.Builder().anchor(ViewAnnotationAnchor.CENTER).build()))
                            .allowOverlap(true)
                            .allowOverlapWithPuck(true)
                            .build(),
                    ) {
                        // The avatar lookup is skipped when the event has no official user, giving
                        // a null image and an empty display name.
                        OfficialPin(e, e.official?.let(avatar), pitch, still) { openOfficial(e.id) }
                    }
                }
            }
        }
        // Lifted by the same bottom inset as the logo and attribution plus Space.s2, so the button
        // clears whatever the caller reserves below.
        LocateButton(
            Modifier.align(Alignment.BottomEnd)
                .padding(end = Space.s4, bottom = bottomPadding.calculateBottomPadding() + Space.s2),
            onLocate,
        )
    }

    // Dismissing the sheet clears point, which also removes the long-press marker from the map.
    point?.let { p ->
        ModalBottomSheet(
            onDismissRequest = { point = null },
            containerColor = colors.surface,
        ) {
            Box(Modifier.padding(horizontal = Space.s6).padding(bottom = Space.s6).navigationBarsPadding()) {
                PrimaryButton(BeaconIcons.plus, "募集") {
                    // Coordinates are read from the captured p, so clearing point first closes the
                    // sheet before create runs without losing them.
                    val lat = p.latitude()
                    val lng = p.longitude()
                    point = null
                    create(lat, lng)
                }
            }
        }
    }
}

// 表示するのは募集中(OPEN)と、自分が主催・承認されたもの
private fun shown(r: Recruitment) =
    r.status == Recruitment.Status.OPEN || r.my == Recruitment.My.HOST || r.my == Recruitment.My.APPROVED

/**
 * 募集の灯。種別（乗せる／乗る）で色を、承認済みの席の割合と締切までの時間で光柱の高さを変える。
 */
@Composable
fun BeaconPin(
    r: Recruitment,
    image: ImageBitmap?,
    // 地図の傾き（度）
    pitch: Double,
    // アニメーションを止める
    still: Boolean,
    onClick: (() -> Unit)? = null,
) {
    val colors = Beacon.colors
    val offering = r.kind == Recruitment.Kind.OFFER_RIDE
    // Any status other than OPEN counts as filled, so hosted or approved recruitments that are no
    // longer open draw only a smaller centre.
    val filled = r.status != Recruitment.Status.OPEN
    // Capacity 0 gives occupancy 0; otherwise it is the plain ratio, e.g. 3 approved of 4 seats
    // gives 0.75.
    val occupancy = if (r.capacity > 0) r.approvedSeats.toFloat() / r.capacity else 0f
    // 締切が迫るほど光柱が低くなる（1時間前から）
    val approach = ((r.deadlineAt - System.currentTimeMillis() / 1000) / 3600f).coerceIn(0.5f, 1f)
    // The approach above turns the seconds left before deadlineAt into hours, clamped to 0.5..1:
    // 45 minutes left gives 0.75, 20 minutes or a past deadline gives 0.5, and two hours gives 1.
    val lightColor = if (offering) colors.ride else colors.beacon
    // Only NOW recruitments are timed, and only timed lights pulse their pillar.
    val timed = r.timeMode == Recruitment.TimeMode.NOW
    BeaconLight(
        color = lightColor,
        occupancy = occupancy,
        approach = approach,
        timed = timed,
        filled = filled,
        rear = pitch,
        still = still,
        onClick = onClick,
    ) {
        // Filled lights shrink the avatar from 42dp to 24dp.
        Avatar(name = r.host.displayName, bitmap = image, size = if (filled) 24.dp else 42.dp)
    }
}

/** 公式イベントの灯。色で募集と見分ける */
@Composable
fun OfficialPin(e: OfficialEvent, image: ImageBitmap?, pitch: Double, still: Boolean, onClick: (() -> Unit)? = null) {
    // A null or 0 capacity gives occupancy 0; more attendees than seats stay at 1.
    val occupancy = e.capacity?.takeIf { it > 0 }?.let { (e.count.toFloat() / it).coerceAtMost(1f) } ?: 0f
    // Official lights always use approach 1 and are never timed or filled, so they always show the
    // ring and, on a tilted map, a steady pillar.
    val core = Beacon.colors.official
    BeaconLight(
        color = core,
        occupancy = occupancy,
        approach = 1f,
        timed = false,
        filled = false,
        rear = pitch,
        still = still,
        onClick = onClick,
    ) { Avatar(name = e.official?.displayName ?: "", bitmap = image, size = 42.dp) }
}

/**
 * 灯。足もとに波紋の輪を描き、地図が傾いていれば上に光柱を立てる。
 * filled の灯は輪と光柱を出さず、中心だけを描く。
 */
@Composable
private fun BeaconLight(
    color: Color,
    occupancy: Float,
    approach: Float,
    timed: Boolean,
    filled: Boolean,
    rear: Double,
    still: Boolean,
    onClick: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    // Height runs from 0.8 to 1.0 with occupancy, scaled by approach; occupancy 0.5 with approach
    // 0.75 gives 0.9 × 0.75 = 0.675. It scales the ring and pillar alpha, not a size.
    val height = (0.8f + 0.2f * occupancy) * approach
    // The transition keeps running even when still is true; its values are simply ignored in that
    // case.
    val t = rememberInfiniteTransition(label = "beacon")
    // 足もとの波紋の位相
    val sweep by t.animateFloat(
        0f, 1f, infiniteRepeatable(tween(2_400, easing = LinearEasing)),
        label = "ping",
    )
    // 光柱の明滅（「今すぐ」の灯だけに使う）
    val pulse by t.animateFloat(
        0.7f, 1f, infiniteRepeatable(tween(1500), RepeatMode.Reverse),
        label = "pulse",
    )

    // 傾き 0〜60 度を 0〜1 に。光柱の高さに使う
    val lean = (rear / 60.0).coerceIn(0.0, 1.0).toFloat()
    // 傾きに応じて輪を縦に潰す比率
    val vigor = (cos(Math.toRadians(rear)).toFloat()).coerceAtLeast(0.2f)
    // The box is twice PILLAR_MAX tall so its centre, which the CENTER anchor puts on the map
    // coordinate, leaves room for a full pillar above it.
    Box(Modifier.size(RING, 2 * PILLAR_MAX), contentAlignment = Alignment.Center) {
        if (!filled) {
            // 足もとの輪。位相をずらした2重の波紋が広がって消える
            Canvas(Modifier.size(RING, 2 * PILLAR_MAX)) {
                val cx = size.width / 2
                val cy = size.height / 2
                val baseRx = size.width / 2
                // Two waves half a cycle apart: with sweep 0.8 their phases are 0.8 and 0.3, so
                // one ring is always growing while the other fades.
                listOf(0f, 0.5f).forEach { offset ->
                    val phase = if (still) 0.7f else (sweep + offset) % 1f
                    // The radius grows from 30% to 100% of half the ring width while alpha falls
                    // from 0.9 to 0; when still, both waves freeze at phase 0.7 with alpha 0.4 and
                    // land on the same oval.
                    val waveRx = baseRx * (0.3f + 0.7f * phase)
                    val waveA = if (still) 0.4f else 0.9f * (1f - phase)
                    drawOval(
                        color = color.copy(alpha = waveA * height),
                        topLeft = Offset(cx - waveRx, cy - waveRx * vigor),
                        size = Size(waveRx * 2, waveRx * 2 * vigor),
                        style = Stroke(2.dp.toPx()),
                    )
                }
            }
            // 地図が傾いているときだけ光柱を立てる。傾きが深いほど高くなる
            if (lean > 0f) {
                // Offscreen compositing makes the DstOut rectangle below erase only this layer's
                // pillar, not the map drawn behind it.
                Canvas(Modifier.size(RING, 2 * PILLAR_MAX).graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
                    val cx = size.width / 2
                    val cy = size.height / 2
                    // Lean maps pitch to height, e.g. 30° gives 0.5 and a 120dp pillar; vigor is
                    // cos(pitch), so at 60° the ring is half as tall, and it never drops below
                    // 0.2.
                    val h = PILLAR_MAX.toPx() * lean
                    // Width is 64dp at full occupancy and approach, shrinking to 64 × 0.7 × 0.5 =
                    // 22.4dp with no seats taken and the deadline close.
                    val w = 64.dp.toPx() * (0.7f + 0.3f * occupancy) * approach
                    // Timed lights multiply alpha by the 0.7..1 pulse unless still is set; the
                    // rest keep a steady alpha.
                    val a = height * (if (timed && !still) pulse else 1f)
                    // The pillar rises from the centre upward, its vertical gradient running from
                    // transparent at the top to full alpha at the base.
                    val top = cy - h
                    val left = cx - w / 2
                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(color.copy(alpha = 0f), color.copy(alpha = a * 0.75f), color.copy(alpha = a)),
                            startY = top,
                            endY = cy,
                        ),
                        topLeft = Offset(left, top),
                        size = Size(w, h),
                    )
                    // 左右の端を透過させて矩形の境界を消す
                    drawRect(
                        brush = Brush.horizontalGradient(
                            0f to Color.Black,
                            0.3f to Color.Transparent,
                            0.7f to Color.Transparent,
                            1f to Color.Black,
                            startX = left,
                            endX = left + w,
                        ),
                        topLeft = Offset(left, top),
                        size = Size(w, h),
                        blendMode = BlendMode.DstOut,
                    )
                }
            }
        }
        // 灯の中心。filled の灯は縁を細くする
        Box(
            if (onClick != null) {
                // Clipping before clickable keeps the touch area and ripple circular; a null
                // onClick leaves the centre non-interactive.
                Modifier.clip(CircleShape).clickable(onClickLabel = "開く", role = Role.Button, onClick = onClick)
            } else {
                Modifier
            },
        ) {
            // The padding leaves a rim of the light colour around the content, 2dp for filled
            // lights and 3dp otherwise.
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(color)
                    .padding(if (filled) 2.dp else 3.dp),
            ) { content() }
        }
    }
}

/**
 * The icon has no description, so the semantics block supplies the label that accessibility
 * services read for this button.
 */
@Composable
private fun LocateButton(modifier: Modifier, onClick: () -> Unit) {
    val c = Beacon.colors
    Box(
        modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(c.surface)
            .border(1.dp, c.outline, CircleShape)
            .clickable(onClickLabel = "現在地", role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "現在地" },
        contentAlignment = Alignment.Center,
    ) {
        // The icon's own content description is null because the surrounding Box already carries
        // the description.
        Icon(BeaconIcons.locate, null, tint = c.ink)
    }
}
