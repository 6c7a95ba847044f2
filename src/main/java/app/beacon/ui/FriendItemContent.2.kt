package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import app.beacon.Draft
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.Friend

class FriendItemContent(
    private val items: List<Any?>,
    private val draft: Draft,
    private val model: RecruitModel,
    private val friendsModel: FriendsModel,
): @Composable LazyItemScope.(Int) -> Unit
{
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item at this index must be a Friend, or the cast throws.
        val friend = items.get(index) as Friend
        // Reads the draft given when this was built, not model.draft, so the mark follows that
        // snapshot.
        val on = draft.userIds.contains(friend.id)
        // The click action is remembered per model and friend, so a new one is built only when
        // either changes.
        ListRow(
            friend.displayName,
            64.dp,
            onClick = remember(model, friend) { ToggleUserAction(model, friend) },
            leading = AudienceAvatar(friend, friendsModel),
            trailing = FriendCheckMark(on),
        )
    }
}
