package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.GroupChatModel
import app.beacon.core.api.models.Friend

/**
 * Draws one friend row on the add screen; tapping it adds that friend to group id.
 */
private class GroupChatAddItem(
    private val items: List<Friend>,
    private val gc: GroupChatModel,
    private val id: String,
    private val nav: Nav,
    private val f: FriendsModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(i: Int) {
        val u = items[i]
        ListRow(
            title = u.displayName,
            64.dp,
            onClick = remember(gc, id, u, nav) { GroupChatAddClick(gc, id, u, nav) },
            leading = GroupChatAddAvatar(u, f),
        )
    }
}
