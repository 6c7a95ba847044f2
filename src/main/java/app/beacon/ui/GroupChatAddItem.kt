/*
 * Renders one friend as a 64 dp list row with their avatar, where a tap adds that friend to group
 * chat id through GroupChatAddClick.
 */
package app.beacon.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.GroupChatModel
import app.beacon.core.api.models.Friend

@Composable
internal fun GroupChatAddItem(
    u: Friend,
    gc: GroupChatModel,
    id: String,
    nav: Nav,
    f: FriendsModel,
) {
    ListRow(
        title = u.displayName,
        64.dp,
        onClick = remember(gc, id, u, nav) { GroupChatAddClick(gc, id, u, nav) },
        leading = GroupChatAddAvatar(u, f),
    )
}
