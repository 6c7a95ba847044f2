/*
 * Renders one lazy-list row from items, handing LiveBubble the user, whether they are the viewer,
 * their avatar and a map-opening action.
 */
package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import app.beacon.core.api.models.UserSummary

/** One person sharing their location, under the messages; a tap opens the map. */
class ChatViewUserItem(
    private val items: List<Pair<UserSummary, String?>>,
    private val mine: UserSummary?,
    private val avatar: (UserSummary) -> ImageBitmap?,
    private val mapState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The String half of each pair is not used here.
        val user = items[index].first
        // With no keys, remember keeps the first action, bound to the mapState given at first
        // composition.
        val openMap = remember { OpenMapAction(mapState) }
        LiveBubble(user, user.id == mine?.id, avatar(user), openMap)
    }
}
