/*
 * Composable function object that draws a friend's 40 dp Avatar, with the bitmap looked up through
 * friendsModel.avatar by id and avatar.
 */
package app.beacon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.beacon.FriendsModel
import app.beacon.core.api.models.Friend

internal class InviteAvatar(private val friend: Friend, private val friendsModel: FriendsModel): @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Avatar(name = friend.displayName, bitmap = friendsModel.avatar(friend.id, friend.avatar), size = 40.dp)
    }
}
