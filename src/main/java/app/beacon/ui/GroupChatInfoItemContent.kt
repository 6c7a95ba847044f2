/*
 * Draws one group-chat member as a 64 dp list row with the member's name, an avatar from the
 * friends model, and a click handler that opens the member's profile. A remove pill appears only
 * when `me` is the group owner and the row is not `me`. Tapping it removes nothing itself; it only
 * writes the user into the shared `removing` state.
 */
package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import app.beacon.FriendsModel
import app.beacon.core.api.models.GroupChat
import app.beacon.core.api.models.UserSummary

/**
 * Renders one member row of a group chat list.
 */
@Composable
internal fun GroupChatInfoItemContent(
    user: UserSummary,
    nav: Nav,
    friends: FriendsModel,
    group: GroupChat,
    me: String?,
    removing: MutableState<UserSummary?>,
) {
    val title = user.displayName
    // Keyed on nav and user, so a recycled row gets a handler for its new user.
    val onClick = remember(nav, user) { GroupChatInfoProfile(nav, user) }
    // Builds the avatar composable for this user, then invokes it right away.
    val leadingContent: @Composable () -> Unit = { GroupChatInfoAvatar(user, friends)() }
    val trailingContent: @Composable RowScope.() -> Unit = {
        // Only the group owner may remove other members
        if (group.ownerId == me && user.id != me) {
            PillButton(
                BeaconIcons.close,
                "外す",
                onClick = remember(user) {
                    { removing.value = user }
                },
            )
        }
    }
    ListRow(title, 64.dp, onClick = onClick, leading = leadingContent, trailing = trailingContent)
}
