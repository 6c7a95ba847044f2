/*
 * Provides Compose screens for showing and choosing a place, plus a helper that hands an event to
 * the device calendar. PlaceCard draws a small static map with a tap overlay that sends taps to
 * onClick. PickPlaceScreen lets the user pan a map under a fixed centre pin or search by text. It
 * reads and writes the shared RecruitModel state: draft, here and hits. It saves the map centre
 * into draft.dest or draft.place and then navigates back. PlaceRow opens a place through the URI
 * handler, and addToCalendar starts a calendar insert intent.
 */
package app.beacon.ui

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.beacon.RecruitModel
import app.beacon.core.Place
import app.beacon.core.SharedPlace
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.compose.MapboxMap
import com.mapbox.maps.extension.compose.animation.viewport.rememberMapViewportState
import kotlinx.coroutines.delay

/** 場所の地図カード。地図の上にクリック面を重ね、タップは地図ではなく onClick へ渡す。 */
@Composable
fun PlaceCard(label: String, place: Place?, icon: ImageVector, dot: Color = Beacon.colors.beacon, onClick: () -> Unit) {
    val c = Beacon.colors
    Box(
        Modifier.fillMaxWidth().height(96.dp).clip(RoundedCornerShape(16.dp)).background(c.mapLand),
    ) {
        if (place != null) {
            // rememberMapViewportState runs its initializer only once per slot, so keying on the
            // coordinates builds a fresh viewport when the place moves; without the key the map
            // would stay at the old centre.
            key(place.lat, place.lng) {
                val static = rememberMapViewportState { setCameraOptions { this.center(Point.fromLngLat(place.lng, place.lat)); zoom(15.0) } }
                // コンパスと縮尺バーは出さない
                MapboxMap(Modifier.fillMaxSize(), compass = {}, scaleBar = {}, mapViewportState = static)
            }
        }
        // This overlay is declared after the map, so it is drawn above it and receives touches
        // before the map can pan or zoom.
        Box(Modifier.fillMaxSize().clickable(onClickLabel = label, role = Role.Button, onClick = onClick)) // 地図上のタップを吸収
        if (place != null) {
            // This draws a two-ring marker: an 18dp surface circle, inset 3dp on each side,
            // leaving a 12dp inner dot in the dot colour.
            Box(Modifier.align(Alignment.Center).size(18.dp).clip(CircleShape).background(c.surface).padding(3.dp).clip(CircleShape).background(dot))
        }
        Row(
            Modifier.align(Alignment.BottomStart).padding(Space.s2).height(32.dp).clip(CircleShape).background(c.surface).padding(start = Space.s2, end = Space.s3),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(icon, contentDescription = null, Modifier.size(18.dp), tint = c.ink)
            // With no place yet, the chip shows the label, so an empty card still reads as a
            // prompt.
            Text(place?.name ?: label, style = MaterialTheme.typography.bodyMedium, color = c.ink, maxLines = 1)
        }
    }
}

@Composable
fun PickPlaceScreen(r: RecruitModel, nav: Nav, dest: Boolean) {
    val c = Beacon.colors
    // The dest flag chooses which draft field this screen edits, here and again when saving on
    // confirm.
    val existing = if (dest) r.draft.dest else r.draft.place
    // 既存の指定があればその座標から開く。無ければ現在地(それも無ければ東京)
    val start = existing?.let { it.lat to it.lng } ?: r.here ?: (35.6810 to 139.7670)
    // 共有で受け取った名前があれば名前欄・検索欄の初期値に使う(目的地の選択では使わない)
    val shared = if (dest) null else r.draft.sharedName
    // 「現在地」「場所」という名前は初期値にしない
    var name by rememberSaveable {
        // For example, if existing is named 現在地 and a shared name exists, takeUnless yields null
        // and the shared name is used; when choosing dest, shared is null, so the field starts
        // empty.
        mutableStateOf(existing?.name?.takeUnless { it == "現在地" || it == "場所" } ?: shared ?: "")
    }
    // The search text is prefilled only when nothing was chosen yet, so opening from a share
    // immediately searches that name.
    var query by rememberSaveable { mutableStateOf(if (existing != null) "" else shared ?: "") }
    // Pairs here are (lat, lng), but Point.fromLngLat takes longitude first, hence second before
    // first.
    val map = rememberMapViewportState { setCameraOptions { center(Point.fromLngLat(start.second, start.first)); zoom(15.0) } }

    // 現在地の取得を待ってから、既存の指定が無ければそこへ動かす
    LaunchedEffect(Unit) { if (r.here == null) r.locate() }
    // This effect is keyed on r.here, so it runs again once locate() delivers a position; existing
    // is the value captured at composition.
    LaunchedEffect(r.here) {
        val h = r.here
        if (existing == null && h != null) {
            map.setCameraOptions { center(Point.fromLngLat(h.second, h.first)) }
        }
    }
    // 入力が止まって350ms後に一度だけ検索する(キーが変わると前のジョブはキャンセルされる)。
    // 起点はいまの地図中心。中心が取れない(地図未描画)時だけ開始座標にフォールバックする。
    LaunchedEffect(query) {
        delay(350)
        val cam = map.cameraState
        val center = cam?.center
        // The origin is converted back into the same (lat, lng) pair order as start.
        val origin = if (cam == null || center == null) start else center.latitude() to center.longitude()
        r.search(query, origin)
    }

    Box(Modifier.fillMaxSize().background(c.mapLand)) {
        MapboxMap(Modifier.fillMaxSize(), compass = {}, scaleBar = {}, mapViewportState = map)
        // 中央固定のピン — 決定すると地図の中心が選ばれる
        Box(Modifier.align(Alignment.Center).offset(y = (-12).dp)) {
            Icon(BeaconIcons.pin, contentDescription = null, Modifier.size(40.dp), tint = c.primary)
        }

        // 上: 戻る + 検索
        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(Space.s4)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                Box(Modifier.size(48.dp).clip(CircleShape).background(c.surface).border(1.dp, c.outline, CircleShape)) {
                    // Hits are cleared before leaving so stale results are not shown the next time
                    // the screen opens.
                    IconButton48(BeaconIcons.back, "戻る") { r.clearHits(); nav.back() }
                }
                Box(Modifier.weight(1f)) {
                    Field("検索", query, { query = it })
                }
            }
            if (r.hits.isNotEmpty()) {
                LazyColumn(
                    Modifier.padding(top = Space.s2).fillMaxWidth().height(280.dp).clip(RoundedCornerShape(16.dp))
                        .background(c.surface).border(1.dp, c.outline, RoundedCornerShape(16.dp)),
                ) {
                    items(r.hits) { hit ->
                        // 候補を選ぶと名前を入れ、地図をその場所へ動かす
                        Text(
                            hit.name,
                            Modifier.fillMaxWidth().clickable {
                                // Taking 30 characters matches the cap enforced by the name field
                                // below.
                                name = hit.name.take(30)
                                // Emptying the query restarts the debounce effect with empty text,
                                // so the chosen result is not searched again.
                                query = ""
                                map.setCameraOptions { center(Point.fromLngLat(hit.lng, hit.lat)) }
                                r.clearHits()
                            }.padding(Space.s4),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        }

        // 下: 名前 + 確定
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)).background(c.surface)
                .navigationBarsPadding().imePadding().padding(Space.s6),
            verticalArrangement = Arrangement.spacedBy(Space.s4),
        ) {
            // The name is capped at 30 characters on every edit; the confirm button stays disabled
            // while the name is blank.
            Field("名前", name, { name = it.take(30) })
            PrimaryButton(
                BeaconIcons.check, "決定", name.isNotBlank(),
                onClick = {
                    // 中心が取れない稀なケース(地図未描画)は起点で代替
                    val m = map.cameraState?.center ?: Point.fromLngLat(start.second, start.first)
                    val draft = r.draft
                    r.draft = if (dest) {
                        // A destination is saved without a URL, while the place keeps
                        // draft.placeUrl and resets checkPlace to false.
                        draft.copy(dest = Place(name.trim(), m.latitude(), m.longitude()))
                    } else {
                        // 名前を直しても URL は同じ場所を指し続ける
                        draft.copy(place = Place(name.trim(), m.latitude(), m.longitude(), draft.placeUrl), checkPlace = false)
                    }
                    r.clearHits()
                    nav.back()
                },
            )
        }
    }
}

@Composable
fun PlaceRow(p: Place) {
    val c = Beacon.colors
    val uri = LocalUriHandler.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .clickable(onClickLabel = "Googleマップで開く", role = Role.Button) {
                // The URL is built from p by SharedPlace.googleMapsUrl and opened through the
                // Compose URI handler.
                uri.openUri(SharedPlace.googleMapsUrl(p))
            },
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        Icon(BeaconIcons.pin, contentDescription = null, Modifier.size(20.dp), tint = c.ink)
        Text(p.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = c.ink)
        // Only this trailing icon carries a description; the row itself exposes the same text as
        // its click label.
        Icon(BeaconIcons.external, contentDescription = "Googleマップで開く", Modifier.size(20.dp), tint = c.inkMuted)
    }
}

/** 端末のカレンダーへ登録。権限はintentが持つ(READ_CALENDARもランタイム権限も不要)。
 *  start/end は秒。end が無ければ1時間後まで。 */
fun addToCalendar(context: Context, title: String, start: Long, end: Long?, place: String?) {
    // Any exception from startActivity, such as no app handling the intent, is caught and dropped,
    // so the call returns with no feedback.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start * 1000)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (end ?: (start + 3600)) * 1000)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, place),
        )
    }
}
