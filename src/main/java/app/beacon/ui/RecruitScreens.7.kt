package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.ShareService
import app.beacon.core.api.models.Recruitment
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.compose.MapboxMap
import com.mapbox.maps.extension.compose.animation.viewport.rememberMapViewportState

/**
 * 募集の詳細画面。地図と、案内中なら案内パネル、そうでなければ詳細シートを出す。
 * 表示している間は model を hold する。
 */
@Composable
fun DetailScreen(model: RecruitModel, friends: FriendsModel, nav: Nav, recruitId: String) {
    val c = Beacon.colors

    LaunchedEffect(recruitId) { model.open(recruitId) }
    // hold and release are paired per recruitId: a new id releases the old effect before holding
    // again.
    DisposableEffect(recruitId) {
        model.hold()
        onDispose { model.release() }
    }

    // takeIf hides the previous recruit's detail and room until open() loads this recruitId, so
    // stale data is never drawn.
    val detail = model.detail?.takeIf { it.id == recruitId }
    val room = model.room?.takeIf { it.recId == recruitId }
    // null keeps the sheet closed; false opens it without asking back; true opens it and lets
    // onAsk ask back.
    var sheet by remember { mutableStateOf<Boolean?>(null) }
    // Saved per recruitId, so opening another recruit starts collapsed.
    var expanded by rememberSaveable(recruitId) { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }

    val sharing by ShareService.sharing.collectAsState()

    // 他の人から居場所を聞かれたら（自分の問いでも共有中でもなければ）聞き返さない形でシートを出し、問いは消費する。
    LaunchedEffect(room?.asked) {
        if (room?.asked != null) {
            if (room.asked != friends.me?.id && sharing != recruitId) sheet = false
        }
        // The question is cleared even when no sheet opens, so it is handled once. sharing is read
        // only when asked changes.
        room?.asked = null
    }

    Box(Modifier.fillMaxSize().background(c.mapLand), contentAlignment = Alignment.TopStart) {
        if (detail != null) {
            val payload = model.payload(detail)
            // 店の位置が分かればそこを、なければ募集のグリッドを地図の中心にする。
            val center = payload?.place?.let { it.lat to it.lng } ?: (detail.grid.lat to detail.grid.lng)
            // The initializer sets only the starting camera; a later center change does not move
            // it.
            val camera = rememberMapViewportState {
                setCameraOptions {
                    // fromLngLat takes longitude first, while center holds lat to lng, hence the
                    // swapped order.
                    center(Point.fromLngLat(center.second, center.first))
                    zoom(15.0)
                    pitch(50.0)
                }
            }

            // With a ride phase the map fills the screen under RidePanel; otherwise it is 440dp
            // tall above DetailSheet.
            val phase = ridePhase(detail, expanded)
            MapboxMap(
                Modifier.then(if (phase != null) Modifier.fillMaxSize() else Modifier.fillMaxWidth().height(440.dp)),
                compass = { },
                scaleBar = { },
                mapViewportState = camera,
            ) {
                mapContent(detail, room, center, friends, camera, c, this)
            }

            if (phase != null) {
                val expand = remember(expanded) { { expanded = true } }
                RidePanel(model, friends, nav, detail, payload, phase, expand)
            } else {
                DetailSheet(model, friends, nav, detail, payload?.title, payload?.place, payload?.dest?.name) { sheet = true }
            }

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
            IconButton48(BeaconIcons.back, "戻る", onClick = remember(nav) { nav::back })
        }
        // 主催者以外には「その他」メニューのボタンを出す。
        if (detail != null && detail.my != Recruitment.My.HOST) {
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
        DetailMenu(model, friends, nav, detail, onClick = remember { { menu = false } })
    }
}
