/*
 * Draws one row of the blocked-user list by index. It shows the avatar the model resolves, the
 * display name and an unblock button.
 */
package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import app.beacon.FriendsModel
import app.beacon.core.api.models.UserSummary

/** ブロック中ユーザー一覧の 1 行。 */
internal class UserItemContent(
    private val items: List<UserSummary>,
    private val model: FriendsModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // アバターと解除ボタンを並べる。
        val u: UserSummary = items[index]
        ListRow(
            title = u.displayName,
            height = 64.dp,
            leading = {
                Avatar(u.displayName, model.avatar(u.id, u.avatar), 40.dp)
            },
            trailing = {
                val block = BeaconIcons.block
                val onClick = remember(model, u) { { model.unblock(u.id) } }
                PillButton(block, "解除", onClick = onClick)
            },
        )
    }
}
