/*
 * Draws a 40 dp Avatar labelled with the friend's name, its image taken from model.avatar(f.id,
 * f.avatar).
 */
package app.beacon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.beacon.FriendsModel
import app.beacon.core.api.models.Friend

@Composable
internal fun GroupEditMemberAvatar(
    f: Friend,
    model: FriendsModel,
) {
        Avatar(f.displayName, model.avatar(f.id, f.avatar), size = 40.dp)
}
