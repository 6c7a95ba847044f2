package app.beacon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.beacon.FriendsModel
import app.beacon.core.api.models.Friend

private class GroupEditMemberAvatar(
    private val f: Friend,
    private val model: FriendsModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Unlike the friends list row, no availability or status is passed here.
        Avatar(f.displayName, model.avatar(f.id, f.avatar), size = 40.dp)
    }
}
