package app.beacon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.Participant
import app.beacon.core.api.models.Recruitment

// Draws the participant list of a recruitment: one row per participant, with an
// avatar, and with approve, reject or remove actions when the viewer may manage it.
@Composable
private fun Participants(
    model: RecruitModel,
    friends: FriendsModel,
    event: Recruitment,
    manage: Boolean,
) {
    val list = event.participants.orEmpty()
    // A null or empty participant list draws nothing at all, not even an empty Column.
    if (list.isEmpty()) return
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        list.forEach { p ->
            ListRow(
                title = p.displayName,
                height = 64.dp,
                leading = {
                    Avatar(
                        name = p.displayName,
                        bitmap = friends.avatar(p.id, p.avatar),
                        size = 40.dp,
                    )
                },
                trailing = {
                    if (manage) {
                        // Managers see approve and reject only while a participant is still
                        // APPLIED. Any other status offers only removal.
                        if (p.status == Participant.Status.APPLIED) {
                            RoundButton(BeaconIcons.check, "承認", tone = 0) { model.approve(p.id) }
                            RoundButton(BeaconIcons.close, "断る", tone = 1) { model.reject(p.id) }
                        } else {
                            RoundButton(BeaconIcons.close, "外す", tone = 1) { model.remove(p.id) }
                        }
                    } else if (p.status == Participant.Status.APPLIED) {
                        // Viewers without manage rights get no actions. Only APPLIED rows show a
                        // muted label, and every other status leaves the trailing slot empty.
                        Muted("応募中")
                    }
                },
            )
        }
    }
}
