package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.Place
import app.beacon.core.api.models.Recruitment
import app.beacon.locOpen
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

/** Recruitment detail as a sheet in the lower part of the screen. */
@Composable
private fun DetailSheet(
    model: RecruitModel,
    friends: FriendsModel,
    nav: Nav,
    recruitment: Recruitment,
    title: String?,
    place: Place?,
    dest: String?,
    onWhere: () -> Unit,
) {
    val c = Beacon.colors
    val mine = recruitment.my
    val host = mine == Recruitment.My.HOST
    // Joinable states.
    val openable = recruitment.status == Recruitment.Status.OPEN || recruitment.status == Recruitment.Status.MATCHED
    val isRide = recruitment.kind == Recruitment.Kind.OFFER_RIDE

    Column(Modifier.fillMaxSize()) {
        // Empty space above the sheet.
        Spacer(Modifier.height(360.dp))
        // The shape is clipped before the background so the surface gets rounded corners. The
        // border repeats the same shape so its outline follows them.
        Column(
            Modifier.fillMaxSize()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(c.surface)
                .border(1.dp, c.outline, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .navigationBarsPadding()
                .padding(horizontal = Space.s6),
        ) {
            // weight(1f) gives the scrolling body only the height left after the action box, so
            // that box stays pinned at the bottom. Putting verticalScroll after weight lets it
            // scroll within that bounded height.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = Space.s6),
                verticalArrangement = Arrangement.spacedBy(Space.s4),
            ) {
            // Status chip, host and title.
            Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    StatusChip(recruitment)
                    Muted(recruitment.host.displayName)
                }
                // A missing title is shown as a muted placeholder.
                Text(title ?: "読めない募集", style = MaterialTheme.typography.headlineMedium,
                    color = if (title != null) c.ink else c.inkMuted)
            }

            Facts(recruitment)

            // The place, if any, as a place row.
            place?.let { PlaceRow(it) }
            // The destination as plain text.
            dest?.let {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
                    Icon(BeaconIcons.flag, contentDescription = null, tint = c.ink, modifier = Modifier.size(20.dp))
                    Text(it, style = MaterialTheme.typography.bodyLarge, color = c.ink, modifier = Modifier.weight(1f))
                }
            }

            // Participant editing is active only for the host while the recruitment is still
            // joinable.
            Participants(model, friends, recruitment, isActive = host && openable)

            // Action row: only for the host and approved members, while the
            // recruitment is joinable or past matching.
            val canInteract = host || mine == Recruitment.My.APPROVED
            val inChatPhase = recruitment.status == Recruitment.Status.MATCHED ||
                recruitment.status == Recruitment.Status.ACTIVE ||
                recruitment.status == Recruitment.Status.DONE
            // The row needs both a role and a status. MATCHED counts as joinable and as a chat
            // phase, so it shows both chat and invite. Statuses in neither set hide the row
            // entirely, even for the host.
            if (canInteract && (openable || inChatPhase)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
                    // Before matching, an OPEN recruitment can show the row without a chat button.
                    if (inChatPhase) {
                        ActionButton(BeaconIcons.chat, "チャット") { openChat(nav, recruitment) }
                    }
                    // Location sharing is not offered on ride offers.
                    if (locOpen(recruitment) && !isRide) {
                        ActionButton(BeaconIcons.where, "今どこ？", onClick = onWhere)
                    }
                    // A ride offer's driver entry, for everyone but the host.
                    if (isRide && !host) {
                        // This sits inside the row's guard, so only approved non-host members see
                        // it, never outsiders.
                        ActionButton(BeaconIcons.car, "運転する人") { openRide(nav, recruitment) }
                    }
                    if (openable) ActionButton(BeaconIcons.addFriend, "誘う") { addFriendFrom(nav, recruitment) }
                    // Calendar export, only when a start time is set.
                    val ctx = LocalContext.current
                    // The context is read during composition because the click lambda runs outside
                    // it, where LocalContext.current is not available.
                    recruitment.startsAt?.let { at -> ActionButton(BeaconIcons.calendar, "カレンダー") { addToCalendar(ctx, title, at, recruitment, place) } }
                }
            }
            ErrorLine(model.error)
            }
            // The main action sits below the scrolling body.
            Box(Modifier.padding(vertical = Space.s4), contentAlignment = Alignment.TopStart) {
                // This sits outside the action-row guard, so it is shown for every role and
                // status. DetailAction receives the flags and decides for itself.
                DetailAction(model, recruitment, host, openable, isRide)
            }
        }
    }
}
