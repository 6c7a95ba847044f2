/*
 * Draws one outgoing friend request in a lazy list: the item at the given index becomes a
 * PersonRow with its handle as subtitle and outgoing actions trailing.
 */
package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.beacon.FriendsModel
import app.beacon.core.api.models.UserSummary

internal class OutgoingRequestItemContent(
    private val items: List<UserSummary>,
    private val model: FriendsModel,
    private val nav: Nav,
) {
    /**
     * Same row layout as incoming requests; only the trailing actions differ, here outgoing ones.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items.
        val u = items[index]
        PersonRow(
            model = model, nav = nav, uid = u.id,
            name = u.displayName, avatar = u.avatar, subtitle = "@${u.handle}",
        ) {
            OutgoingRequestActions(model, u)
        }
    }
}
