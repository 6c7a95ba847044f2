/*
 * Draws one row of a friend-suggestion lazy list: the suggestion is picked from items by index and
 * shown as a PersonRow with its mutual count and a button that sends a friend request through the
 * model.
 */
package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.beacon.FriendsModel
import app.beacon.core.api.models.Suggestion

internal class SuggestionItemContent(
    private val items: List<Suggestion>,
    private val model: FriendsModel,
    private val nav: Nav,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val s = items[index]
        PersonRow(
            model = model, nav = nav, uid = s.id,
            name = s.displayName, avatar = s.avatar, subtitle = null,
        ) {
            Muted("共通 ${s.mutualCount}")
            // The click captures this row's suggestion, so the request goes to the person shown.
            RoundButton(BeaconIcons.plus, "友達申請", 2) { sendFriendRequest(model, s) }
        }
    }
}
