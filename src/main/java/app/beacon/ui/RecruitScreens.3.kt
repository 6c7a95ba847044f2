package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.beacon.Draft
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.RecruitmentCreate
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

// Selected segment index 1 turns the flag on.
private fun setDraftChecked(m: RecruitModel, d: Draft, v: Int) {
    m.draft = d.copy(checkPlace = v == 1)
}

private fun setTimeMode(m: RecruitModel, d: Draft, index: Int) {
    // The index must fall within TimeMode.entries, or this throws. Segment positions map to the
    // enum's declaration order, so reordering the entries changes which segment selects which
    // mode.
    m.draft = d.copy(timeMode = RecruitmentCreate.TimeMode.entries[index])
}

private fun createRecruit(d: Draft, nav: Nav, m: RecruitModel, friends: FriendsModel) {
    when {
        // When checkPlace is set, nothing is created here: navigation goes to place picking first.
        // Otherwise the recruitment is created with the friend groups, and its id opens the detail
        // screen.
        d.checkPlace -> nav.go(Screen.PickPlace(false))
        else -> m.create(friends.groups) { id -> nav.replace(Screen.Detail(id)) }
    }
}

// Stores the picked time in the draft field named by [field], then clears the picker state.
private fun setTime(m: RecruitModel, field: String?, st: MutableState<String?>, value: Long) {
    // Any field other than "start" or "end", including null, writes capacityAt.
    m.draft = when (field) {
        "start" -> m.draft.copy(startsAt = value)
        "end" -> m.draft.copy(deadline = value)
        else -> m.draft.copy(capacityAt = value)
    }
    st.value = null
}

private fun audienceLabel(v: RecruitmentCreate.Visibility, groups: Int, users: Int): String =
    when (v) {
        RecruitmentCreate.Visibility.ALL -> "友達全員"
        RecruitmentCreate.Visibility.GROUPS -> "グループ ${groups}"
        RecruitmentCreate.Visibility.USERS -> "選んだ人 ${users}"
    }

@Composable
fun BoxButton(
    icon: ImageVector,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val c = Beacon.colors
    Row(
        modifier = modifier
            .height(56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(c.surfaceContainer)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Space.s4),
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the label text already names the button.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = c.ink)
        Text(label, color = c.ink, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
fun Stepper(value: Int, modifier: Modifier, onChange: (Int) -> Unit) {
    val c = Beacon.colors
    Row(
        modifier = modifier
            .height(56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(c.surfaceContainer)
            .padding(start = Space.s3, end = Space.s1),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(BeaconIcons.people, contentDescription = "人数", modifier = Modifier.size(20.dp), tint = c.ink)
        Spacer(Modifier.weight(1f))
        // No bounds are applied here. onChange receives value ± 1 as is, so the caller must clamp
        // it.
        SmallRound(BeaconIcons.minus, "減らす") { onChange(value - 1) }
        Text(
            text = value.toString(),
            modifier = Modifier.width(24.dp),
            color = c.ink,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        SmallRound(BeaconIcons.plus, "増やす") { onChange(value + 1) }
    }
}
