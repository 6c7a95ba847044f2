package app.beacon.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import app.beacon.Draft
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.Friend

// Row content for the friends list, rendered by LazyColumn items().
@Composable
internal fun FriendItemContent(f: Friend, nav: Nav, model: FriendsModel) {
        // The click lambda is remembered per nav and friend.
        val onClick: () -> Unit =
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

// Row content for the audience sheet's chosen people, rendered by LazyColumn items().
@Composable
internal fun AudienceFriendItemContent(friend: Friend, draft: Draft, model: RecruitModel, friendsModel: FriendsModel) {
        // Reads the draft given when this was built, not model.draft, so the mark follows that
        // snapshot.
        val on = draft.userIds.contains(friend.id)
        // The click action is remembered per model and friend, so a new one is built only when
        // either changes.
        ListRow(
            friend.displayName,
            64.dp,
            onClick = remember(model, friend) { ToggleUserAction(model, friend) },
            leading = { AudienceAvatar(friend, friendsModel)() },
            trailing = { CheckMark(on) },
        )
}
