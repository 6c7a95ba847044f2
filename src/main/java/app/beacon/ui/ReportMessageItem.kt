/*
 * Draws one selectable row of a chat-message list: a checkbox square beside a message bubble, with
 * the sender's name above some rows. The composable reads the message at index i from items and
 * checks it only when its uid equals the shared picked state. Because picked holds a single
 * String?, at most one row is checked at a time. Clicking the row passes the message and picked to
 * ReportMessagePickAction.
 */
package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import app.beacon.core.ChatMessage
import app.beacon.ui.theme.BeaconColors
import app.beacon.ui.theme.Space

/**
 * Holds the list data, the shared selection and the display-name lookup. Each row is drawn by
 * calling the instance with an index.
 */
internal class ReportMessageItem(
    private val items: List<ChatMessage>,
    private val picked: MutableState<String?>,
    private val theirs: List<ChatMessage>,
    private val names: Map<String, String>,
    private val colors: BeaconColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // When picked is null, a message is checked only if its uid is also null.
        val on = m.uid == picked.value
        Column(verticalArrangement = Arrangement.spacedBy(Space.S2)) {
            // Sender name only above the first of consecutive messages from the same sender
            if (i == 0 || theirs[i - 1].from != m.from) {
                // A sender missing from names gets an empty label rather than failing.
                Text(
                    names[m.from].orEmpty(), modifier = Modifier.padding(start = 36.dp),
                    color = colors.inkMuted, style = MaterialTheme.typography.labelMedium,
                )
            }
            // Keyed on picked and m, so the click handler is recreated only when the state holder
            // or the message changes.
            val onPick = remember(picked, m) { ReportMessagePickAction(m, picked) }
            Row(
                Modifier.fillMaxWidth().selectable(selected = on, role = Role.Checkbox, onClick = onPick),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The checked square is filled with the danger colour and shows a tick. The
                // unchecked one is outlined only.
                Box(
                    Modifier.padding(top = Space.S2).size(24.dp).clip(RoundedCornerShape(6.dp))
                        .then(if (on) Modifier.background(colors.danger) else Modifier.border(2.dp, colors.outlineStrong, RoundedCornerShape(6.dp))),
                    contentAlignment = Alignment.Center,
                ) {
                    if (on) Icon(BeaconIcons.check, null, Modifier.size(14.dp), tint = colors.onDanger)
                }
                // Unchecked bubbles fade to 55% opacity and are capped at 280dp wide. The 4dp
                // corner is the bottom-start one.
                Row(
                    Modifier.widthIn(max = 280.dp).alpha(if (on) 1f else 0.55f).clip(RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp))
                        .background(colors.surfaceContainer).padding(horizontal = 12.dp, vertical = Space.S2),
                    verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(Space.S2),
                ) {
                    // Priority is poll, then photo, then text, then location. For example, a
                    // message with both an image and text shows the photo label, not its text.
                    val body = m.extra?.poll?.let { "投票：" + it.title } ?: if (m.img != null) "写真" else m.text ?: "現在地"
                    // With fill = false the body can shrink, which keeps the timestamp beside it
                    // on screen.
                    Text(body, modifier = Modifier.weight(1f, fill = false), color = colors.ink, style = MaterialTheme.typography.bodyLarge)
                    Text(timeText(m.at), color = colors.inkMuted, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}
