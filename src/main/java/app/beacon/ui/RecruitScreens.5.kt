package app.beacon.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.RecruitmentCreate
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.BeaconColors
import app.beacon.ui.theme.BeaconType
import app.beacon.ui.theme.Space

// Three expanding rings, evenly phase-shifted, fading out as they grow.
private fun DrawScope.beaconButtonRings(c: BeaconColors, t: State<Float>) {
    for (off in listOf(0f, 1f / 3f, 2f / 3f)) {
        // Each ring's phase stays in [0, 1). With t = 0.5 the rings sit at 0.5, 0.833 and 0.167,
        // so they stay a third of a cycle apart. A ring grows from 28dp to 56dp while its alpha
        // falls from 0.8 to 0.
        val p = (t.value + off) % 1f
        drawCircle(c.beacon.copy(alpha = 0.8f * (1f - p)),
            radius = 40.dp.toPx() * (0.7f + 0.7f * p),
            style = Stroke(width = 2.dp.toPx()))
    }
}


// ---------------- Shared sheets ----------------

@Composable
private fun AudienceSheet(model: RecruitModel, friends: FriendsModel, onDismiss: () -> Unit) {
    val c = Beacon.colors
    // The click handlers below copy from this snapshot of the draft.
    val draft = model.draft
    // Groups are requested each time the sheet enters composition, not on every recomposition.
    LaunchedEffect(Unit) { friends.loadGroups() }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.surface) {
        Column(Modifier.navigationBarsPadding().padding(bottom = Space.s4)) {
            Box(Modifier.padding(horizontal = Space.s4)) {
                // The selected index comes from the visibility ordinal, and onSelect maps it back
                // through entries. The three labels must therefore follow the declaration order of
                // Visibility.
                Segmented(
                    options = listOf(
                        null to "友達全員",
                        null to "グループ",
                        null to "選んだ人",
                    ),
                    selectedIndex = draft.visibility.ordinal,
                    onSelect = { model.draft = draft.copy(visibility = RecruitmentCreate.Visibility.entries[it]) },
                )
            }
            Spacer(Modifier.height(Space.s2))
            LazyColumn(Modifier.height(360.dp)) {
                when (draft.visibility) {
                    RecruitmentCreate.Visibility.GROUPS -> items(friends.groups, key = { it.id }) { group ->
                        val checked = group.id in draft.groupIds
                        ListRow(onClick = {
                            model.draft = draft.copy(groupIds = draft.groupIds.toggle(group.id))
                        }) {
                            Text("●", color = if (checked) c.accent else c.ink3)
                            Spacer(Modifier.width(Space.s3))
                            Text(group.name, style = BeaconType.Callout, color = c.ink1,
                                modifier = Modifier.weight(1f))
                            if (checked) Text("✓", color = c.accent, fontWeight = FontWeight.Bold)
                        }
                    }
                    RecruitmentCreate.Visibility.USERS -> items(friends.friends, key = { it.id }) { f ->
                        val checked = draft.users.any { it.id == f.id }
                        ListRow(onClick = {
                            val users = if (checked) draft.users.filterNot { it.id == f.id }
                                else draft.users + f.asUser()
                            model.draft = draft.copy(users = users)
                        }, leading = { AvatarCircle(f.displayNameShort, f.colorHex) }) {
                            Text(f.displayName, style = BeaconType.Body, color = c.ink1,
                                modifier = Modifier.weight(1f))
                            if (checked) Text("✓", color = c.accent, fontWeight = FontWeight.Bold)
                        }
                    }
                    // Everyone can see the post, so there is nothing to pick and the list stays
                    // empty.
                    RecruitmentCreate.Visibility.ALL -> Unit
                }
            }
        }
    }
}

/** Flip membership of [id] in an immutable id set without mutating the caller's collection. */
private fun Set<String>.toggle(id: String): Set<String> =
    if (id in this) this - id else this + id
