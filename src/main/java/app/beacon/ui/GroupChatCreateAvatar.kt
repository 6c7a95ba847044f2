/*
 * Draws a friend's avatar as a composable lambda at 40 dp, labelled with the display name, with
 * the image taken from the friends model by the friend's id and stored avatar.
 */
package app.beacon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.core.api.models.Friend

internal class GroupChatCreateAvatar(
    private val f: Friend,
    private val m: FriendsModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Avatar(
            f.displayName,
            m.avatar(f.id, f.avatar),
            40.dp,
        )
    }
}
