/*
 * Draws a user's avatar as a composable lambda at 40 dp, labelled with the display name, with the
 * image taken from the friends model by the user's id and stored avatar.
 */
package app.beacon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.core.api.models.UserSummary

internal class GroupChatInfoAvatar(
    private val u: UserSummary,
    private val f: FriendsModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Avatar(
            u.displayName,
            f.avatar(u.id, u.avatar),
            40.dp,
        )
    }
}
