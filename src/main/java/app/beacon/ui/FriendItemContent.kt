package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import app.beacon.FriendsModel
import app.beacon.core.api.models.Friend

// Row content for the friends list, rendered by LazyColumn items().
private class FriendItemContent(
    private val items: List<Friend>,
    private val nav: Nav,
    private val model: FriendsModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must stay below the size of items, so this list must be the one whose size was
        // given to items().
        val f = items[index]
        // The click lambda is remembered per nav and friend.
        val onClick =
            remember(nav, f) {
                { nav.go(Screen.Profile(f.id)) }
            }
        // When availability is null the trail stays empty, while the avatar still receives the
        // same null availability.
        ListRow(
            title = f.displayName,
            height = 64.dp,
            onClick = onClick,
            leading = {
                Avatar(
                    name = f.displayName,
                    bitmap = model.avatar(f.id, f.avatar),
                    size = 40.dp,
                    availability = f.availability,
                )
            },
            trailing = {
                // Show until when the friend is available.
                f.availability?.let { Muted(timeText(it.until)) }
            },
        )
    }
}
