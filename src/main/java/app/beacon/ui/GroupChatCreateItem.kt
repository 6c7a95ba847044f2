/*
 * Shows one friend as a row in a member picker: membership is read from membersState, a tap
 * toggles it, and a trailing check mark mirrors it.
 */
package app.beacon.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.core.api.models.Friend

@Composable
internal fun GroupChatCreateItem(
    f: Friend,
    membersState: MutableState<Set<String>>,
    m: FriendsModel,
) {
    val on = membersState.value.contains(f.id)
    ListRow(
        title = f.displayName,
        64.dp,
        onClick = remember(on, f) { GroupChatCreateToggle(on, f, membersState) },
        leading = GroupChatCreateAvatar(f, m),
        trailing = { GroupChatCreateCheck(on) },
    )
}
