package app.beacon.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.beacon.LiveRoom
import app.beacon.core.ChatImage
import app.beacon.core.ChatMessage
import app.beacon.core.api.models.UserSummary
import app.beacon.ui.theme.Space

/** Width of the avatar column beside other people's messages. */
private val AVATAR = 32.dp

/**
 * Renders one chat row: an avatar column, then a bubble or a poll card. The message comes from
 * items and the previous sender from shown. Both use the same index, so shown must cover index -
 * 1.
 */
class ChatViewMessageItem(
    private val items: List<ChatMessage>,
    private val shown: List<ChatMessage>,
    private val people: List<UserSummary>,
    private val avatar: (UserSummary) -> ImageBitmap?,
    private val nav: Nav,
    private val roomId: String,
    private val history: List<ChatMessage>,
    private val me: String?,
    private val room: LiveRoom?,
    private val maxBubble: Dp,
    private val viewingState: MutableState<ChatImage?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // A name and avatar are shown only when the sender changes
        val withName = index == 0 || shown[index - 1].from != message.from
        // This is null when the sender is not in people. Then neither an avatar nor a name is
        // shown.
        val rawUser = people.find { person -> person.id == message.from }
        // Own messages, and rooms of two or fewer people, get no avatar column at all.
        val userIcon = if (message.mine || people.size <= 2) null else rawUser
        // The first row has no top gap, a new sender gets S3, and a continued run from the
        // same sender gets S1.
        val topGap = if (index == 0) 0.dp else if (withName) Space.s3 else Space.s1
        Row(Modifier.padding(top = topGap), verticalAlignment = Alignment.Top) {
            // In a continued run, a spacer of avatar width keeps the bubbles aligned under the
            // first message's avatar.
            if (userIcon != null) {
                if (withName) Avatar(userIcon.displayName, avatar(userIcon), AVATAR)
                else Spacer(Modifier.width(AVATAR))
                Spacer(Modifier.width(Space.s2))
            }
            // The name is shown only above the first message of a run, and only when an avatar
            // column exists.
            val fromName = if (userIcon == null || !withName) null else userIcon.displayName
            // Reporting is offered only for other people's messages that carry an id. The action
            // is rebuilt when any input differs.
            val onReport = if (message.mine || message.mid == null) null
            else remember(nav, roomId, message, people) { ReportMessagesAction(nav, roomId, message, people) }
            val poll = message.extra?.poll
            // A poll replaces the bubble entirely; messages without a poll render as an
            // ordinary bubble. weight(1f) gives either whatever width the avatar column leaves.
            if (poll == null) {
                // The zoom handler has no keys, so it is created once for this slot and reused
                // afterwards.
                val onZoom = remember { ChatImageViewer(viewingState) }
                Bubble(message, fromName, maxBubble, Modifier.weight(1f), onReport, roomId, onZoom)
            } else {
                PollCard(message, poll, history, me, room, maxBubble, Modifier.weight(1f), onReport)
            }
        }
    }
}
