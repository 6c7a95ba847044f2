package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.People
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.Recruitment
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

@Composable
fun NearSheet(model: RecruitModel, model1: FriendsModel, nav: Nav, modifier: Modifier) {
    val colors = Beacon.colors
    // open のみ。
    val recruits = model.recruitments.filter { it.status == Recruitment.Status.OPEN }
    val officials = model1.officialEvents
    // Counts only open recruitments, so the header number matches the rows shown when expanded.
    val total = recruits.size + officials.size
    // Declared before the early return so the expanded state stays remembered while the list is
    // empty and comes back when items reappear.
    var open by rememberSaveable { mutableStateOf(false) }
    // With nothing to show, the whole sheet is skipped, header included.
    if (total == 0) return
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Space.s4, vertical = 0.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(colors.surface)
            .border(1.dp, colors.outline, RoundedCornerShape(28.dp)),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clickable(onClickLabel = if (open) "閉じる" else "開く") { open = !open }
                .padding(horizontal = Space.s6),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            Text("近くの募集", style = MaterialTheme.typography.titleMedium, color = colors.ink, modifier = Modifier.weight(1f))
            Muted(total.toString())
        }
        if (open) {
            // Shows at most three rows before scrolling.
            LazyColumn(modifier = Modifier.height((64 * minOf(total, 3)).dp)) {
                // Keys share one LazyColumn with the official events, so recruitment and event ids
                // must never collide or the list throws at runtime.
                items(recruits, key = { it.id }) { RecruitItem(it, model, model1, nav) }
                items(officials, key = { it.id }) { OfficialEventItem(it, model1, nav) }
            }
        }
    }
}

@Composable
internal fun RecRow(model: RecruitModel, model1: FriendsModel, recruitment: Recruitment, trailing: String? = null, onClick: () -> Unit) {
    val p = model.payload(recruitment)
    ListRow(
        title = p?.title ?: recruitment.host.displayName,
        height = 64.dp,
        onClick = onClick,
        leading = {
            UserAvatar(
                model = recruitment.host.avatarUrl,
                name = recruitment.host.displayName,
                size = Space.S10,
            )
        },
        trailing = {
            if (trailing != null) {
                Muted(trailing)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Rounded.People,
                        contentDescription = null,
                        tint = Beacon.colors.inkMuted,
                        modifier = Modifier.size(18.dp),
                    )
                    Chip(label = recruitment.applicants.toString(), fill = Beacon.colors.surfaceSelected, fg = Beacon.colors.ink)
                }
            }
        },
    )
}
