/*
 * Renders one DM-list row from a pair whose second element picks the kind: direct chat, group chat
 * or official post room. Each row shows a title, a 40-dp avatar and an unread count only when it
 * is above zero, and it opens that kind's screen on click.
 */
package app.beacon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.beacon.FriendsModel
import app.beacon.GroupChatModel
import app.beacon.core.api.models.DmSummary
import app.beacon.core.api.models.GroupChatSummary
import app.beacon.core.api.models.OfficialPostRoom

@Composable
internal fun DmListItemContent(
    item: Any?,
    nav: Nav,
    groupChatModel: GroupChatModel,
    friends: FriendsModel,
) {
    // Throws if the item is not a Pair; the first element is unused, and any other second-element
    // type draws nothing.
    val pair = item as Pair<*, *>
    when (val c = pair.second) {
        is DmSummary -> ListRow(
            title = c.user.displayName,
            64.dp,
            onClick = { nav.go(Screen.DmChat(c.id)) },
            leading = { Avatar(c.user.displayName, friends.avatar(c.user.id, c.user.avatar), 40.dp) },
            trailing = { if (c.unread > 0) Muted(c.unread.toString()) },
        )
        is GroupChatSummary -> {
            // The group name comes from the model, given the id, stored name and name key.
            val displayName = groupChatModel.name(c.id, c.name, c.nameKey)
            ListRow(
                title = displayName,
                64.dp,
                onClick = { nav.go(Screen.GroupChat(c.id)) },
                leading = { Avatar("#", null, 40.dp) },
                trailing = { if (c.unread > 0) Muted(c.unread.toString()) },
            )
        }
        is OfficialPostRoom -> ListRow(
            title = c.official.displayName,
            64.dp,
            onClick = { nav.go(Screen.OfficialPosts(c.official.id)) },
            leading = { Avatar(c.official.displayName, friends.avatar(c.official.id, c.official.avatar), 40.dp) },
            trailing = { if (c.unread > 0) Muted(c.unread.toString()) },
        )
    }
}
