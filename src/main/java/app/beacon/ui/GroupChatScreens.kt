/*
 * Four Compose screens for group chats: creating one from the friend list, the conversation
 * itself, the member list with remove and leave actions, and adding a friend. Each reads state
 * from GroupChatModel and FriendsModel, calls their actions, and moves between screens through Nav
 * in the success callbacks. The conversation screen opens the group by id and closes it on
 * disposal. The info and add screens draw nothing unless gc.current already holds the same id, so
 * they depend on that group having been opened.
 */
package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.GroupChatModel
import app.beacon.core.api.models.UserSummary
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

/* グループチャット画面 */

/* 上限は 20 人。 */
private const val GROUP_MAX = 20

/* 作成 */
@Composable
fun GroupChatCreateScreen(gc: GroupChatModel, m: FriendsModel, nav: Nav) {
    val colors = Beacon.colors
    val name = rememberSaveable { mutableStateOf("") }
    // Selected friend ids. This uses plain remember, so unlike the name field it is lost on
    // configuration change.
    val picked = remember { mutableStateOf(setOf<String>()) }
    // Reloads the friend list once, when the screen enters composition.
    LaunchedEffect(Unit) { m.refresh() }
    Column(Modifier.fillMaxSize().background(colors.surface).systemBarsPadding()) {
        TopBar("グループチャット", nav::back, BeaconIcons.close) {
            // Save is enabled only with a non-blank name, at least one picked friend, and no
            // request in flight.
            val ok = name.value.isNotBlank() && picked.value.isNotEmpty() && !gc.busy
            // The name is trimmed before sending, and the new group's id from the callback is
            // passed to nav.replace.
            SaveButton(ok, { gc.create(name.value.trim(), picked.value.toList()) { id -> nav.replace(Screen.GroupChat(id)) } })
        }
        LazyColumn(Modifier.weight(1f)) {
            // The member label counts the picked friends plus one, e.g. two picked shows メンバー 3.
            item { Column(Modifier.padding(Space.S4), verticalArrangement = Arrangement.spacedBy(Space.S4)) {
                // Input is cut to 20 characters as it is typed, so longer pasted text is
                // truncated.
                Field("名前", name.value, { name.value = it.take(20) })
                ErrorLine(gc.error)
            }; SectionLabel("メンバー ${picked.value.size + 1}") }
            val friends = m.friends
            items(friends, key = { it.id }) { friend ->
                val on = friend.id in picked.value
                // Each tap toggles the friend's id by assigning a new set, which is what triggers
                // recomposition.
                ListRow(
                    friend.displayName,
                    leading = { Avatar(friend.displayName, m.avatar(friend.id, friend.avatar), 36.dp) },
                    trailing = { IconTile(if (on) BeaconIcons.check else BeaconIcons.plus, tinted = false) },
                    onClick = { picked.value = if (on) picked.value - friend.id else picked.value + friend.id },
                )
            }
        }
    }
}

/* ━━━ 会話 ━━━ */
@Composable
fun GroupChatScreen(gc: GroupChatModel, f: FriendsModel, nav: Nav, id: String) {
    // Keyed on id, so switching groups closes the old one before opening the new one, and leaving
    // the screen always closes it and reloads the list.
    DisposableEffect(id) { gc.open(id); GroupChatDisposeEffect(gc) }
    // Stays null until gc.current holds this id, so the title is empty and the member list is
    // blank meanwhile.
    val g = gc.current?.takeIf { it.id == id }
    // Keying on id keeps the same flow across recompositions, so collectAsState does not
    // resubscribe every frame. It starts from an empty list.
    val messages by remember(id) { gc.history(id) }.collectAsState(emptyList())
    // The room is used only if its recId is "gc:" plus this id and it is not closed; otherwise
    // null is passed.
    val room = gc.room?.takeIf { it.recId == "gc:$id" && !it.closed }
    ChatView(
        nav, g?.let { gc.name(it.id, it.name, it.nameKey) } ?: "",
        g?.members ?: emptyList(), f.me?.id, messages, room, "gc:$id",
        DM_SPANS,
        f.me?.let { UserSummary(it.id, it.handle, it.displayName, it.avatarUrl) }, { f.avatar(it.id, it.avatar) },
        trailing = { if (g != null) IconButton48(BeaconIcons.group, "メンバー", onClick = { nav.go(Screen.GroupChatInfo(id)) }) },
    )
}

/* メンバー。追加・外す・抜ける。 */
@Composable
fun GroupChatInfoScreen(gc: GroupChatModel, f: FriendsModel, nav: Nav, id: String) {
    val colors = Beacon.colors
    // Returning early leaves the screen blank when gc.current is a different group or null.
    val g = gc.current?.takeIf { it.id == id } ?: return
    val me = f.me?.id
    val leaving = remember { mutableStateOf(false) }
    // The member awaiting removal confirmation; a non-null value shows the dialog below.
    val removing = remember { mutableStateOf<UserSummary?>(null) }
    Column(Modifier.fillMaxSize().background(colors.surface).systemBarsPadding()) {
        TopBar(gc.name(g.id, g.name, g.nameKey), nav::back)
        LazyColumn(Modifier.weight(1f)) {
            item {
                gc.error?.let { Column(Modifier.padding(Space.S4)) { ErrorLine(it) } }
                SectionLabel("メンバー ${g.members.size}")
            }
            val members = g.members
            items(members, key = { it.id }) { m -> GroupChatInfoItemContent(m, nav, f, g, me, removing) }
            item {
                Divider(Modifier.padding(vertical = Space.S2))
                // The add row appears only for an open group under GROUP_MAX, e.g. 19 members
                // shows it and 20 hides it.
                if (g.open && g.members.size < GROUP_MAX)
                    ListRow("追加", 64.dp, onClick = { nav.go(Screen.GroupChatAdd(id)) }, leading = { IconTile(BeaconIcons.plus, tinted = false) })
                ListRow("抜ける", 64.dp, labelColor = colors.danger, onClick = { leaving.value = true },
                    leading = { IconTile(BeaconIcons.close, tint = colors.danger) })
            }
        }
    }
    // Confirming clears the dialog state first, then calls gc.remove.
    removing.value?.let { u ->
        AlertDialog(
            onDismissRequest = { removing.value = null }, title = { Text("${u.displayName}さんを外しますか？") },
            confirmButton = { TextButton({ removing.value = null; gc.remove(id, u.id) }) { Text("外す", color = colors.danger) } },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("やめる") } },
        )
    }
    if (leaving.value) {
        // On a successful leave, nav.back runs twice, stepping past this screen and the one
        // beneath it.
        AlertDialog(
            onDismissRequest = { leaving.value = false }, title = { Text("グループチャットを抜けますか？") },
            confirmButton = { TextButton({ leaving.value = false; gc.leave(id) { nav.back(); nav.back() } }) { Text("抜ける", color = colors.danger) } },
            dismissButton = { TextButton(onClick = { leaving.value = false }) { Text("やめる") } },
        )
    }
}

/* 追加 */
@Composable
fun GroupChatAddScreen(gc: GroupChatModel, f: FriendsModel, nav: Nav, id: String) {
    val colors = Beacon.colors
    val g = gc.current?.takeIf { it.id == id } ?: return
    // Ids of current members, collected into a set for the filter below.
    val inGroup = g.members.map { it.id }.toSet()
    LaunchedEffect(Unit) { f.refresh() }
    Column(Modifier.fillMaxSize().background(colors.surface).systemBarsPadding()) {
        TopBar("追加", nav::back)
        gc.error?.let { Column(Modifier.padding(Space.S4)) { ErrorLine(it) } }
        LazyColumn(Modifier.weight(1f)) {
            // Friends who are already members are left out.
            val addable = f.friends.filter { it.id !in inGroup }
            // Each tap adds one friend, then navigates back on success.
            items(addable, key = { it.id }) { friend ->
                ListRow(
                    friend.displayName,
                    leading = { Avatar(friend.displayName, f.avatar(friend.id, friend.avatar), 40.dp) },
                    trailing = { IconTile(BeaconIcons.plus) },
                    onClick = { gc.add(id, friend.id) { nav.back() } },
                )
            }
        }
    }
}
