/*
 * Draws the friends tab and the screens it opens: friend requests, the group list, group editing
 * and the car form, all reading one FriendsModel and moving between screens through Nav. Each
 * screen starts its loads in a LaunchedEffect and then reads model fields during composition. Lazy
 * lists take the size of one list and hand that same list to index-based key, content-type and row
 * objects. Edits stay in local state until a save button passes them to the model with a callback
 * that goes back.
 */
package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.core.Car
import app.beacon.core.api.models.Official
import app.beacon.core.api.models.Suggestion
import app.beacon.core.api.models.UserSummary
import app.beacon.search
import app.beacon.ui.ComposableSingletonsFriendScreens.addFriendTile
import app.beacon.ui.ComposableSingletonsFriendScreens.dmTile
import app.beacon.ui.ComposableSingletonsFriendScreens.groupChatTile
import app.beacon.ui.ComposableSingletonsFriendScreens.groupsTile
import app.beacon.ui.ComposableSingletonsFriendScreens.listBottomSpace
import app.beacon.ui.ComposableSingletonsFriendScreens.suggestionsLabel
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/* 友達タブと、友達の追加・グループ・車 */

/** 友達タブ: @IDで探す、追加・DM・グループへの入口、友達と状態、フォロー中の公式、おすすめ。 */
@Composable
fun FriendsScreen(f: FriendsModel, nav: Nav, bottom: PaddingValues) {
    val c = Beacon.colors
    // rememberSaveable keeps the typed query across configuration changes; it drives both the
    // search effect and the switch between search results and the normal tab.
    var q by rememberSaveable { mutableStateOf("") }
    // Keyed on f, so requests and officials load once per model instance, not on every
    // recomposition.
    LaunchedEffect(f) { f.loadRequests(); f.loadOfficials() }
    // Searches once typing pauses; a failed search keeps the last results.
    LaunchedEffect(q) { delay(300); runCatching { f.search(q) } }
    Column(Modifier.fillMaxSize().background(c.surface).statusBarsPadding()) {
        TopBar("友達")
        Box(Modifier.padding(horizontal = Space.S4)) {
            // Input is cut to its first 21 characters, whether typed or pasted.
            Field("@IDで探す", q, { q = it.take(21) }, placeholder = true) { Icon(BeaconIcons.search, null, tint = c.inkMuted) }
        }
        LazyColumn(contentPadding = bottom) {
            // A non-blank query replaces the whole tab with search results: return@LazyColumn ends
            // the builder before any of the rows below are added.
            if (q.isNotBlank()) {
                val found = f.found
                items(found.size, FoundUserItemKey({ it.id }, found), FoundUserContentType(FoundUserNullContentType, found)) { FoundUserItemContent(found[it], f, nav) }
                // The empty message shows only once f.lastQuery equals the query trimmed and
                // stripped of one leading @; for example ' @ken ' compares as 'ken'. With any
                // other lastQuery an empty result shows no row.
                if (found.isEmpty() && f.lastQuery == q.trim().removePrefix("@")) item { Box(Modifier.padding(Space.S4)) { Muted("見つかりません") } }
                return@LazyColumn
            }
            item {
                val incoming = f.requests.incoming.size
                ListRow("友達を追加", onClick = { nav.go(Screen.Requests) }, leading = addFriendTile) { if (incoming > 0) Muted("申請 $incoming") }
                ListRow("DM", onClick = { nav.go(Screen.Dms) }, leading = dmTile)
                ListRow("グループチャット", onClick = { nav.go(Screen.GroupChatCreate) }, leading = groupChatTile)
                ListRow("グループ", onClick = { nav.go(Screen.Groups) }, leading = groupsTile)
                SectionLabel("友達 ${f.friends.size}")
            }
            // Free friends first, then busy, then asleep, then those without a state.
            val friends = f.friends.sortedBy { it.availability?.status?.ordinal ?: 3 }
            // friends is the sorted copy, and sortedBy is stable, so friends with the same state
            // keep the model's order. Keys are friend ids, so each row follows its friend when the
            // order changes.
            items(friends.size, FriendItemKey({ it.id }, friends), FriendContentType(DefaultContentType, friends)) { FriendItemContent(friends[it], nav, f) }
            val followed = f.officials.filter { it.following }
            if (followed.isNotEmpty()) item { SectionLabel("公式アカウント") }
            // The row object is built with the same list passed to items, so an index from items
            // always points into it.
            val officialRow = OfficialFoundItemContent(followed, f, nav)
            // The key prefixes o:, s: and f: keep official, suggestion and follow-row keys
            // distinct within this LazyColumn, which rejects duplicate keys.
            items(followed.size, OfficialItemsKey({ "o:" + (it as Official).id }, followed), OfficialItemsContentType(OfficialItemsNullContentType, followed)) { officialRow(this, it) }
            val people = f.suggestions
            val more = f.officials.filter { !it.following }
            // One heading covers both suggested people and officials not yet followed, and it
            // shows when either list has entries.
            if (people.isNotEmpty() || more.isNotEmpty()) item(content = suggestionsLabel)
            val personRow = SuggestionItemContent(people, f, nav)
            items(people.size, ItemKeyAt({ "s:" + (it as Suggestion).id }, people), ItemContentTypeAt(NullContentType, people)) { with(personRow) { invoke(it) } }
            val followRow = OfficialItemWithFollowContent(more, f, nav, c)
            items(more.size, OfficialListKey({ "f:" + (it as Official).id }, more), OfficialListContentType(SuggestedOfficialNullContentType, more)) { followRow(this, it) }
            item(content = listBottomSpace)
        }
    }
}

/** 友達の追加: QR、招待URL、届いた・出した申請、おすすめの人。 */
@Composable
fun RequestsScreen(f: FriendsModel, nav: Nav) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so requests reload each time this screen enters composition.
    LaunchedEffect(Unit) { f.loadRequests() }
    val incoming = f.requests.incoming
    val outgoing = f.requests.outgoing
    val people = f.suggestions
    Column(Modifier.fillMaxSize().background(Beacon.colors.surface).systemBarsPadding()) {
        TopBar("友達を追加", nav::back)
        LazyColumn(Modifier.weight(1f)) {
            item {
                ListRow("QRコードを見せる", onClick = { nav.go(Screen.Qr(false)) }, leading = { IconTile(BeaconIcons.qr) })
                ListRow("QRコードを読む", onClick = { nav.go(Screen.Qr(true)) }, leading = { IconTile(BeaconIcons.scan) })
                // The share runs in this screen's coroutine scope, which is cancelled when the
                // screen leaves composition.
                ListRow("招待URLを送る", onClick = { scope.launch { shareInviteUrl(f, ctx) } }, leading = { IconTile(BeaconIcons.share) })
                // A model error shows under the three actions and goes away once f.error is null.
                f.error?.let { Box(Modifier.padding(Space.S4)) { ErrorLine(it) } }
            }
            if (incoming.isNotEmpty()) item { SectionLabel("届いた申請 ${incoming.size}") }
            val inRow = IncomingRequestItemContent(incoming, f, nav)
            // Each row key is prefixed by its list (i:, o:, s:), so one user in two lists still
            // gets distinct keys.
            items(incoming.size, IncomingRequestKey({ "i:" + (it as UserSummary).id }, incoming), IncomingRequestContentType(IncomingRequestNullContentType, incoming)) { with(inRow) { invoke(it) } }
            if (outgoing.isNotEmpty()) item { SectionLabel("出した申請") }
            val outRow = OutgoingRequestItemContent(outgoing, f, nav)
            items(outgoing.size, OutgoingRequestKey({ "o:" + (it as UserSummary).id }, outgoing), OutgoingRequestContentType(OutgoingRequestNullContentType, outgoing)) { with(outRow) { invoke(it) } }
            if (people.isNotEmpty()) item(content = suggestionsLabel)
            val personRow = SuggestionItemContent(people, f, nav)
            items(people.size, SuggestionKey({ "s:" + (it as Suggestion).id }, people), SuggestionContentType(SuggestionNullContentType, people)) { with(personRow) { invoke(it) } }
        }
    }
}

/** 友達のグループ一覧。募集の相手を選ぶときに使う。 */
@Composable
fun GroupsScreen(f: FriendsModel, nav: Nav) {
    LaunchedEffect(Unit) { f.loadGroups() }
    Column(Modifier.fillMaxSize().background(Beacon.colors.surface).systemBarsPadding()) {
        TopBar("グループ", nav::back) { IconButton48(BeaconIcons.plus, "グループを作る") { nav.go(Screen.GroupEdit(null)) } }
        LazyColumn(Modifier.weight(1f)) {
            items(f.groups, key = { it.id }) { g ->
                ListRow(g.name, onClick = { nav.go(Screen.GroupEdit(g.id)) }, leading = groupsTile) {
                    // The bell-off icon shows only for muted groups, ahead of the member count.
                    if (g.muted) Icon(BeaconIcons.bellOff, "通知なし", Modifier.size(18.dp), Beacon.colors.inkMuted)
                    Muted("${g.memberIds.size}人")
                }
            }
        }
    }
}

/** グループを作る（id == null）・名前とメンバーを変える・消す。 */
@Composable
fun GroupEditScreen(f: FriendsModel, nav: Nav, id: String?) {
    val c = Beacon.colors
    // g is null when id is null or no loaded group has that id, and the form then starts empty.
    // The remembered initial values read g only on first composition.
    val g = f.groups.firstOrNull { it.id == id }
    var name by rememberSaveable { mutableStateOf(g?.name ?: "") }
    var muted by rememberSaveable { mutableStateOf(g?.muted ?: false) }
    // members uses plain remember, so unlike name and muted it is not restored after a
    // configuration change; GroupEditToggle receives the state object itself.
    val members = remember { mutableStateOf(g?.memberIds?.toSet() ?: emptySet()) }
    var deleting by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(c.surface).systemBarsPadding().imePadding()) {
        TopBar(if (id == null) "グループを作る" else "グループを編集", nav::back, BeaconIcons.close) {
            // Saving needs a non-blank name, at least one member and no save in progress; the name
            // is trimmed and the member set is turned into a list.
            SaveButton(name.isNotBlank() && members.value.isNotEmpty() && !f.busy) {
                f.saveGroup(id, name.trim(), members.value.toList(), muted) { nav.back() }
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            item {
                Column(Modifier.padding(Space.S4), verticalArrangement = Arrangement.spacedBy(Space.S4)) {
                    Field("名前", name, { name = it.take(20) }, ascii = false)
                    ErrorLine(f.error)
                }
                SwitchRow(BeaconIcons.bellOff, "このグループの通知を切る", muted) { muted = it }
                SectionLabel("メンバー ${members.value.size}")
            }
            val friends = f.friends
            items(friends.size, GroupEditItemKey({ it.id }, friends), GroupEditContentType(GroupEditNullContentType, friends)) {
                val friend = friends[it]
                // on is computed per row from the current member set, so the check mark matches
                // the set on every recomposition.
                val on = friend.id in members.value
                ListRow(friend.displayName, onClick = GroupEditToggle(on, friend, members), leading = { GroupEditMemberAvatar(friend, f) }) { GroupEditCheckMark(on) }
            }
            if (id != null) item {
                Divider(Modifier.padding(vertical = Space.S2))
                ListRow("グループを消す", labelColor = c.danger, onClick = { deleting = true }, leading = { IconTile(BeaconIcons.close, tint = c.danger) })
            }
        }
    }
    // Cancelling resets deleting, and the question quotes the name as currently edited, not the
    // saved one.
    if (deleting && id != null) ConfirmDialog("「$name」を消しますか？", "消す", { deleting = false }) { f.deleteGroup(id) { nav.back() } }
}

/** 車: 乗せてくの募集で、迎えを待つ人に見せる車種・色・ナンバーと定員。 */
@Composable
fun CarEditScreen(f: FriendsModel, nav: Nav) {
    val c = Beacon.colors
    // Plain remember: unsaved edits are lost on a configuration change, and the effect below then
    // refills the form from the loaded car. Capacity starts at 4 until a car loads.
    var model by remember { mutableStateOf("") }
    var color by remember { mutableStateOf("") }
    var plate by remember { mutableStateOf("") }
    var capacity by remember { mutableStateOf(4) }
    LaunchedEffect(Unit) { f.loadCar() }
    // The saved car fills the form once it has loaded.
    LaunchedEffect(f.car) { f.car?.let { model = it.model; color = it.color; plate = it.plate; capacity = it.capacity } }
    Column(Modifier.fillMaxSize().background(c.surface).systemBarsPadding().imePadding()) {
        TopBar("車", nav::back, BeaconIcons.close) {
            // Model, color and number must be non-blank and no save may be in progress; the fields
            // are trimmed before the Car is built.
            SaveButton(model.isNotBlank() && color.isNotBlank() && plate.isNotBlank() && !f.busy) {
                f.saveCar(Car(model.trim(), color.trim(), plate.trim(), capacity)) { nav.back() }
            }
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(Space.S4), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Muted("迎えを待つ人にだけ見せます")
            // Model, color and number are capped at 30, 12 and 20 characters.
            Field("車種", model, { model = it.take(30) }, ascii = false)
            Field("色", color, { color = it.take(12) }, ascii = false)
            Field("ナンバー", plate, { plate = it.take(20) }, ascii = false)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("定員", Modifier.weight(1f), color = c.ink, style = MaterialTheme.typography.bodyLarge)
                // Each press clamps capacity on its own side of 1..8: at 1, minus stays at 1, and
                // a loaded 10 becomes 9 with minus or 8 with plus.
                RoundButton(BeaconIcons.minus, "減らす", 1) { capacity = (capacity - 1).coerceAtLeast(1) }
                Text("${capacity}人", color = c.ink, style = MaterialTheme.typography.titleMedium)
                RoundButton(BeaconIcons.plus, "増やす", 1) { capacity = (capacity + 1).coerceAtMost(8) }
            }
            ErrorLine(f.error)
        }
    }
}
