/*
 * Draws one conversation: message bubbles, then a notice for each person sharing their location,
 * above a send bar that is present only while a live room is given. Vote messages are filtered out
 * of the bubbles. Sharers are matched against the members (plus me) and paired with their distance
 * from the device. Local state flags drive the overlays (location map, photo viewer, poll sheet,
 * where sheet); each is drawn after the column and closed by resetting its flag. While shown, the
 * room is published in [Shared.showing] and reset on leaving.
 */
package app.beacon.ui

import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.beacon.ChatPhotos
import app.beacon.LiveRoom
import app.beacon.ShareService
import app.beacon.Shared
import app.beacon.core.ChatImage
import app.beacon.core.ChatMessage
import app.beacon.core.api.models.UserSummary
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.extension.compose.MapboxMap
import com.mapbox.maps.extension.compose.animation.viewport.rememberMapViewportState
import com.mapbox.maps.extension.compose.annotation.ViewAnnotation
import com.mapbox.maps.viewannotation.annotationAnchor
import com.mapbox.maps.viewannotation.geometry
import com.mapbox.maps.viewannotation.viewAnnotationOptions
import kotlinx.coroutines.launch

/**
 * 会話の画面。メッセージ・投票・写真、位置を共有している人とその地図。募集・DM・グループで共通。
 * [room] が null（閉じた会話）なら読むだけ。
 */
@Composable
fun ChatView(
    nav: Nav,
    title: String,
    members: List<UserSummary>,
    meId: String?,
    messages: List<ChatMessage>,
    room: LiveRoom?,
    roomId: String,
    spans: List<Pair<String, Long>>,
    me: UserSummary?,
    avatar: (UserSummary) -> ImageBitmap?,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val c = Beacon.colors
    // 開いている会話の通知は出さない。募集のルームは通知では chat:<id>。
    DisposableEffect(roomId) {
        // For example, "abc" becomes "chat:abc", while "dm:7" or "gc:3" stays as it is;
        // ShowingReset() is the handle run on leaving.
        Shared.showing = if (':' in roomId) roomId else "chat:$roomId"
        ShowingReset()
    }
    val people = if (me != null && members.none { it.id == me.id }) members + me else members
    // 票は吹き出しにせず、投票の集計にだけ使う。
    val shown = remember(messages) { messages.filter { it.extra?.vote == null } }
    // The image open in the viewer; null means none is open.
    val viewing = remember { mutableStateOf<ChatImage?>(null) }
    // Kept as a MutableState rather than a delegate because the live rows get it to open the map.
    val map = remember { mutableStateOf(false) }
    // null は閉じている。false は聞き返さずに開く（聞かれたとき）、true は開いてみんなにも聞く。
    var where by remember { mutableStateOf<Boolean?>(null) }
    // Whether the poll sheet is open.
    var poll by remember { mutableStateOf(false) }
    val sharing by ShareService.sharing.collectAsState()
    val here by ShareService.here.collectAsState()
    // 位置を共有している人と、自分からの距離。
    val live = room?.spots?.mapNotNull { (uid, spot) ->
        people.find { it.id == uid }?.let { u ->
            u to here?.takeIf { uid != meId }?.let {
                // Sharers not found among people are dropped. The distance is null for my own spot
                // and while here is unknown. distanceBetween writes metres into d[0].
                val d = FloatArray(1)
                Location.distanceBetween(it.latitude, it.longitude, spot.lat, spot.lng, d)
                distText(d[0])
            }
        }
    }.orEmpty()

    // 誰かに居場所を聞かれたら、共有していなければシートを出す。問いは一度で消す。
    LaunchedEffect(room?.asked) {
        // Setting asked to null below changes this effect's key and reruns it, and the rerun stops
        // here.
        val r = room ?: return@LaunchedEffect
        val asked = r.asked ?: return@LaunchedEffect
        if (asked != meId && sharing != roomId) where = false
        r.asked = null
    }

    val list = rememberLazyListState()
    // Scrolls to the last row when either count changes: 10 messages and 2 sharers scroll to index
    // 11, the last live row. Changes that keep both counts do not scroll.
    LaunchedEffect(shown.size, live.size) {
        if (shown.size + live.size > 0) list.animateScrollToItem(shown.size + live.size - 1)
    }

    // imePadding keeps the send bar above the keyboard.
    Column(Modifier.fillMaxSize().background(c.surface).systemBarsPadding().imePadding()) {
        TopBar(title, { nav.back() }, trailing = trailing)
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Bubbles take at most three quarters of the width, so 400dp gives 300dp.
            val maxBubble = maxWidth * 0.75f
            // The empty note is drawn under the list, which stays composed with no items.
            if (shown.isEmpty() && live.isEmpty()) {
                Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(Space.s2),
                ) {
                    IconTile(BeaconIcons.group)
                    Muted("まだメッセージはありません")
                }
            }
            LazyColumn(Modifier.fillMaxSize(), list, PaddingValues(Space.s4)) {
                // The item builder gets both the filtered list and the full message list, so vote
                // messages still reach it.
                val messageItem = ChatViewMessageItem(shown, shown, people, avatar, nav, roomId, messages, meId, room, maxBubble, viewing)
                // Keyed by uid, so rows keep their identity and scroll position as messages
                // arrive.
                items(
                    shown.size,
                    ChatViewIndexedKeys({ _, m -> (m as ChatMessage).uid }, shown),
                    ChatViewIndexedContentTypes(shown),
                ) { messageItem(this, it) }
                // Live rows follow all messages; their keys put a "live:" prefix before the user
                // id.
                val userItem = ChatViewUserItem(live, me, avatar, map)
                items(
                    live.size,
                    ChatViewItemKeys({ "live:" + ((it as Pair<*, *>).first as UserSummary).id }, live),
                    ChatViewContentTypes(ChatViewNullContentType, live),
                ) { userItem(this, it) }
            }
        }
        // Without a room only a note is shown. The where button passes true, so the sheet also
        // asks everyone.
        if (room != null) ChatBar(room, { poll = true }, { where = true })
        else Box(Modifier.fillMaxWidth().padding(Space.s4), contentAlignment = Alignment.Center) {
            Muted("この会話には送れません")
        }
    }

    // The map needs the room for its spots, so it stays hidden once the room is gone, even if the
    // flag is set.
    if (map.value && room != null) ChatMap(room, live, avatar) { map.value = false }
    viewing.value?.let { PhotoViewer(roomId, it) { viewing.value = null } }
    // room?.sendPoll does nothing when room is null.
    if (poll) PollSheet(onCreate = { room?.sendPoll(it) }, onDismiss = { poll = false })
    where?.let { ask ->
        WhereSheet(roomId, spans, "今どこ？", onAsk = { if (ask) room?.askWhere() }, onDismiss = { where = null })
    }
}

/** 送信欄。＋で写真・投票・今どこ？を出す。 */
@Composable
private fun ChatBar(room: LiveRoom, onPoll: () -> Unit, onWhere: () -> Unit) {
    // The draft survives recreation and is keyed by room, so another room starts empty.
    var text by rememberSaveable(room.recId) { mutableStateOf("") }
    var more by remember { mutableStateOf(false) }
    // The picker allows at most ChatPhotos.MAX images. Whatever it returns goes to sendPhotos, and
    // a cancelled pick returns an empty list.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(ChatPhotos.MAX)) {
        room.sendPhotos(it)
    }
    Column(
        Modifier.padding(start = Space.s4, end = Space.s4, bottom = Space.s3),
        verticalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        // Upload progress and failure come from the room's state.
        if (room.uploading) Muted("写真を送っています…")
        if (room.photoFailed) ErrorLine("写真を送れませんでした")
        // Each action closes the row before it acts.
        if (more) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
            ActionButton(BeaconIcons.photo, "写真") {
                more = false
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            ActionButton(BeaconIcons.poll, "投票") { more = false; onPoll() }
            ActionButton(BeaconIcons.where, "今どこ？") { more = false; onWhere() }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.CenterVertically) {
            // The plus turns into a close icon while the row is open.
            RoundButton(if (more) BeaconIcons.close else BeaconIcons.plus, "その他", 1) { more = !more }
            ChatInput(text, { text = it }, Modifier.weight(1f))
            RoundButton(BeaconIcons.send, "送信", 0) {
                // Blank drafts are not sent. Otherwise the text goes as typed and the field
                // empties.
                if (text.isNotBlank()) {
                    room.send(text)
                    text = ""
                }
            }
        }
    }
}

/** 複数行の入力欄。空のあいだは「メッセージ」と出す。 */
@Composable
fun ChatInput(value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val c = Beacon.colors
    // Grows up to five lines, then scrolls inside.
    BasicTextField(
        value, onChange, modifier.semantics { contentDescription = "メッセージ" },
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = c.ink),
        maxLines = 5,
        cursorBrush = SolidColor(c.primary),
        decorationBox = { inner ->
            Box(
                Modifier.heightIn(min = 48.dp).clip(RoundedCornerShape(24.dp)).background(c.surfaceContainer)
                    .padding(horizontal = Space.s4, vertical = Space.s3),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn under the field only while the value is empty.
                if (value.isEmpty()) Text("メッセージ", color = c.inkMuted, style = MaterialTheme.typography.bodyLarge)
                inner()
            }
        },
    )
}

/** 1通の吹き出し。自分のは右に主色で。長押しで [onReport]、写真のタップで [onZoom]。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Bubble(
    message: ChatMessage,
    fromName: String?,
    maxWidth: Dp,
    modifier: Modifier,
    onReport: (() -> Unit)?,
    roomId: String,
    onZoom: (ChatImage) -> Unit,
) {
    val c = Beacon.colors
    val ctx = LocalContext.current
    val mine = message.mine
    // The text colour follows the bubble: on-primary on my primary bubble, ink on others'.
    val ink = if (mine) c.onPrimary else c.ink
    Column(
        modifier,
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The sender name row appears only when a name is given.
        fromName?.let { Text(it, color = c.inkMuted, style = MaterialTheme.typography.labelMedium) }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(Space.s1)) {
            // The stamp sits on the inner side: before my bubble here, and after others' bubbles
            // below.
            if (mine) Stamp(message)
            // Width is capped at maxWidth. Long press reports only when onReport is given, and the
            // empty click does nothing.
            Column(
                Modifier.widthIn(max = maxWidth).clip(RoundedCornerShape(18.dp))
                    .background(if (mine) c.primary else c.surfaceContainer)
                    .then(
                        if (onReport != null) Modifier.combinedClickable(onLongClickLabel = "通報", onLongClick = onReport) {}
                        else Modifier,
                    ),
            ) {
                // Photos come first, then text, then a location row.
                message.images?.forEach { ChatPhoto(roomId, it, maxWidth, onZoom) }
                message.text?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, Modifier.padding(horizontal = Space.s3, vertical = Space.s2), color = ink,
                        style = MaterialTheme.typography.bodyLarge)
                }
                val lat = message.lat
                val lng = message.lng
                // The location row needs both coordinates.
                if (lat != null && lng != null) Row(
                    Modifier.clickable(onClickLabel = "地図で開く") {
                        // Opens a geo: URI at the point; runCatching swallows the failure when no
                        // app can open it.
                        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng"))) }
                    }.padding(horizontal = Space.s3, vertical = Space.s2),
                    horizontalArrangement = Arrangement.spacedBy(Space.s1),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(BeaconIcons.pin, null, Modifier.size(18.dp), tint = ink)
                    Text("位置", color = ink, style = MaterialTheme.typography.bodyLarge)
                }
            }
            if (!mine) Stamp(message)
        }
    }
}

/** 時刻と、自分のものなら届き具合。 */
@Composable
private fun Stamp(m: ChatMessage) {
    // State text appears only for my messages: DELIVERED puts "届きました " before the time, and SENT
    // adds nothing.
    val state = if (!m.mine) "" else when (m.state) {
        ChatMessage.SENDING -> "送信中 "
        ChatMessage.DELIVERED -> "届きました "
        else -> ""
    }
    Text(state + timeText(m.at), color = Beacon.colors.inkMuted, style = MaterialTheme.typography.labelSmall)
}

/** 吹き出しの中の写真。読めるまでは地の色の枠だけ。 */
@Composable
private fun ChatPhoto(roomId: String, image: ChatImage, width: Dp, onZoom: (ChatImage) -> Unit) {
    val ctx = LocalContext.current
    // The bubble width in pixels, which is the size the photo is requested at.
    val px = with(LocalDensity.current) { width.roundToPx() }
    // Reloads only when image.id changes; the value is null until the load returns.
    val bitmap by produceState<ImageBitmap?>(null, image.id) {
        value = ChatPhotos.image(ctx, Shared.account(ctx).api, roomId, image, px)
    }
    // The aspect ratio comes from w and h, each raised to at least 1: w 0 and h 0 give 1, and w
    // 1200 and h 800 give 1.5.
    Box(
        Modifier.width(width).aspectRatio(image.w.coerceAtLeast(1).toFloat() / image.h.coerceAtLeast(1))
            .background(Beacon.colors.surfaceContainer)
            .clickable(onClickLabel = "拡大") { onZoom(image) },
    ) {
        // Crop fills the frame without distortion.
        bitmap?.let { Image(it, "写真", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** 位置を共有している人の知らせ。タップで地図を開く。 */
@Composable
fun LiveBubble(user: UserSummary, isSelf: Boolean, avatarBitmap: ImageBitmap?, openMap: () -> Unit) {
    val c = Beacon.colors
    // My own notice aligns right, others' align left.
    Row(
        Modifier.fillMaxWidth().padding(top = Space.s3),
        horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
    ) {
        Row(
            Modifier.clip(RoundedCornerShape(18.dp)).background(c.primaryContainer)
                .clickable(onClickLabel = "地図で見る", onClick = openMap).padding(Space.s2),
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(user.displayName, avatarBitmap, 32.dp)
            Column {
                Text(if (isSelf) "自分の位置を共有中" else "${user.displayName}さんが位置を共有中",
                    color = c.onPrimaryContainer, style = MaterialTheme.typography.bodyMedium)
                Text("地図で見る", color = c.primary, style = MaterialTheme.typography.labelMedium)
            }
            Icon(BeaconIcons.where, null, Modifier.size(20.dp), tint = c.onPrimaryContainer)
        }
    }
}

/** 共有された位置の地図。顔と、自分からの距離を出す。 */
@Composable
private fun ChatMap(
    room: LiveRoom,
    live: List<Pair<UserSummary, String?>>,
    avatar: (UserSummary) -> ImageBitmap?,
    onClose: () -> Unit,
) {
    val c = Beacon.colors
    // The camera centres on the first sharer who has a spot; with none, only the zoom is set.
    val first = live.firstNotNullOfOrNull { room.spots[it.first.id] }
    // Applied when the viewport state is first remembered, so later spots do not move the camera.
    val camera = rememberMapViewportState {
        setCameraOptions {
            first?.let { center(Point.fromLngLat(it.lng, it.lat)) }
            zoom(14.0)
        }
    }
    Box(Modifier.fillMaxSize().background(c.mapLand)) {
        MapboxMap(Modifier.fillMaxSize(), compass = { }, scaleBar = { }, mapViewportState = camera) {
            live.forEach { (u, dist) ->
                val spot = room.spots[u.id] ?: return@forEach
                // key keeps each annotation with its user when the list reorders.
                key(u.id) {
                    ViewAnnotation(
                        options = viewAnnotationOptions {
                            geometry(Point.fromLngLat(spot.lng, spot.lat))
                            annotationAnchor { anchor(ViewAnnotationAnchor.BOTTOM) }
                            // Overlap is allowed so that close sharers all stay visible.
                            allowOverlap(true)
                        },
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(Modifier.clip(CircleShape).background(c.surface).padding(2.dp)) {
                                Avatar(u.displayName, avatar(u), 36.dp)
                            }
                            // The distance label appears only when a distance was computed.
                            dist?.let {
                                Text(it, Modifier.clip(CircleShape).background(c.surface).padding(horizontal = Space.s2),
                                    color = c.ink, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        }
        Box(
            Modifier.statusBarsPadding().padding(Space.s4).size(48.dp).clip(CircleShape)
                .background(c.surface).border(1.dp, c.outline, CircleShape),
        ) {
            IconButton48(BeaconIcons.close, "地図を閉じる", onClick = onClose)
        }
    }
}

/** 写真を大きく見る。端末のギャラリーに保存できる。 */
@Composable
private fun PhotoViewer(roomId: String, image: ChatImage, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The save result, reset for each image; it is handed to savePhoto and read only once tried is
    // set.
    val saved = remember(image) { mutableStateOf(false) }
    var tried by remember(image) { mutableStateOf(false) }
    // Requested at 2048, where bubbles ask for their own width.
    val bitmap by produceState<ImageBitmap?>(null, image.id) {
        value = ChatPhotos.image(ctx, Shared.account(ctx).api, roomId, image, 2048)
    }
    // usePlatformDefaultWidth = false lets the viewer fill the screen.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // A spinner shows until the image loads.
            bitmap?.let { Image(it, "写真", Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                ?: CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton48(BeaconIcons.close, "閉じる", Color.White, onClose)
                Spacer(Modifier.weight(1f))
                // No label appears until a save has been attempted.
                if (tried) Text(if (saved.value) "保存しました" else "保存できませんでした", color = Color.White)
                IconButton48(BeaconIcons.download, "保存", Color.White) {
                    // Runs in the composition's scope, so it stops if the viewer leaves; tried is
                    // set only after savePhoto returns.
                    scope.launch {
                        savePhoto(ctx, Shared.account(ctx).api, roomId, image, saved)
                        tried = true
                    }
                }
            }
        }
    }
}
