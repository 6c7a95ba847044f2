/*
 * Turns the recruitment chat, the DM chat and the combined message list into calls of the shared
 * chat view. Each chat screen opens or holds its room while on screen and collects the room's
 * stored history from its model. It passes the live room only while the room belongs to this chat
 * and is open, so the view is read-only otherwise. The list screen merges three models' rooms
 * under prefixed keys.
 */
package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.beacon.DmModel
import app.beacon.FriendsModel
import app.beacon.GroupChatModel
import app.beacon.OfficialPostModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.UserSummary
import app.beacon.ui.theme.Beacon

/* 募集のチャット・DM・メッセージの一覧 */

private fun FriendsModel.meSummary() = me?.let { UserSummary(it.id, it.handle, it.displayName, it.avatarUrl) }

/* ━━━ 募集のチャット ━━━ */
@Composable
fun ChatScreen(r: RecruitModel, f: FriendsModel, nav: Nav, recId: String) {
    // 通知から直に開いたときは募集を読む。詳細から来たならそのまま。
    LaunchedEffect(recId) { if (r.detail?.id != recId) r.open(recId) }
    // 表示している間はルームを保つ。
    DisposableEffect(recId) {
        // hold runs on entering; the returned handle runs on leaving or when recId changes.
        r.hold()
        ChatScreenDisposable(r)
    }
    // A detail that belongs to another recruit is ignored until open loads this one.
    val detail = r.detail?.takeIf { it.id == recId }
    // The history flow is made once per recId; the screen shows an empty list until its first
    // query returns.
    val messages by remember(recId) { r.history(recId) }.collectAsState(emptyList())
    val room = r.room?.takeIf { it.recId == recId && !it.closed }
    // The title falls back to "チャット" while the detail or its title is missing.
    ChatView(
        nav, detail?.let { r.payload(it)?.title } ?: "チャット",
        detail?.let(::members) ?: emptyList(), f.me?.id, messages, room, recId,
        SPANS, f.meSummary(), { f.avatar(it.id, it.avatar) },
    )
}

/* ━━━ DM ━━━ */
@Composable
fun DmChatScreen(dm: DmModel, f: FriendsModel, nav: Nav, id: String) {
    // 閉じたら一覧を読み直して未読を更新する。
    DisposableEffect(id) {
        // open runs on entering and again whenever id changes.
        dm.open(id)
        DmChatDisposeResult(dm)
    }
    val d = dm.current?.takeIf { it.id == id }
    val messages by remember(id) { dm.history(id) }.collectAsState(emptyList())
    // DM live rooms carry recId "dm:<id>", the same string passed on as roomId.
    val room = dm.room?.takeIf { it.recId == "dm:$id" && !it.closed }
    ChatView(
        nav, d?.user?.displayName ?: "", listOfNotNull(d?.user), f.me?.id, messages, room, "dm:$id",
        DM_SPANS, f.meSummary(), { f.avatar(it.id, it.avatar) },
        trailing = { if (d != null) IconButton48(BeaconIcons.account, "プロフィール", onClick = { nav.go(Screen.Profile(d.user.id)) }) },
    )
}

/* ━━━ メッセージの一覧: DM・グループチャット・公式の投稿 ━━━ */
@Composable
fun DmsScreen(dm: DmModel, gc: GroupChatModel, op: OfficialPostModel, f: FriendsModel, nav: Nav) {
    // Loads all three lists once, when the screen first appears.
    LaunchedEffect(Unit) { dm.load(); gc.load(); op.load() }
    // DM とグループは新しい順、公式の投稿はその後。鍵はルーム名。
    val rooms: List<Pair<String, Any>> =
        (dm.list.map { Triple(it.lastAt, "dm:${it.id}", it) } + gc.list.map { Triple(it.lastAt, "gc:${it.id}", it) })
            .sortedByDescending { it.first }.map { it.second to it.third } + op.rooms.map { "op:${it.official.id}" to it }
    Column(Modifier.fillMaxSize().background(Beacon.colors.surface).systemBarsPadding()) {
        TopBar("メッセージ", nav::back)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The empty note sits behind the list, which is still composed with no items.
            if (rooms.isEmpty()) Box(Modifier.align(Alignment.Center)) { Muted("まだメッセージはありません") }
            LazyColumn(Modifier.fillMaxSize()) {
                // Keys are the prefixed room names, so "dm:7" and "gc:7" stay distinct. For
                // example, a DM with lastAt 5, a group with lastAt 9 and one official room are
                // listed as group, DM, official.
                items(rooms.size, DmListKey({ (it as Pair<*, *>).first!! }, rooms), DmListContentType(DmListNullContentType, rooms)) {
                    DmListItemContent(rooms[it], nav, gc, f)
                }
            }
        }
    }
}
