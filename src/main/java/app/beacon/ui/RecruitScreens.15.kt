package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.Recruitment
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Radius
import app.beacon.ui.theme.Space
import java.time.Instant
import java.time.ZoneId

@Composable
fun ScheduleScreen(r: RecruitModel, f: FriendsModel, nav: Nav, bottom: PaddingValues) {
    val colors = Beacon.colors
    // Saveable, so the selected tab survives configuration changes.
    var past by rememberSaveable { mutableStateOf(false) }
    // Keyed on Unit, so this runs once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { r.loadSchedule() }
    val terminal = setOf(Recruitment.Status.DONE, Recruitment.Status.CANCELLED, Recruitment.Status.EXPIRED)
    // Upcoming shows non-terminal entries oldest first; past shows terminal entries newest first.
    val rows = r.schedule.filter { (it.status in terminal) == past }
        .sortedBy { it.startsAt ?: it.createdAt }.let { if (past) it.reversed() else it }
    val zone = ZoneId.systemDefault()
    // Rows are grouped by calendar day in the device's time zone, using the same
    // startsAt-or-createdAt epoch seconds as the sort. groupBy keeps first-seen order, so days and
    // the rows within them stay in the sorted order.
    val grouped = rows.groupBy { Instant.ofEpochSecond(it.startsAt ?: it.createdAt).atZone(zone).toLocalDate() }
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.surface)
            .statusBarsPadding(),
    ) {
        TopBar("予定")
        Box(Modifier.padding(horizontal = Space.s4)) {
            Segmented(listOf(null to "予定された募集", null to "過去の募集"), if (past) 1 else 0, { past = it == 1 })
        }
        LazyColumn(contentPadding = bottom) {
            for ((day, items) in grouped) {
                // The key carries the tab flag, so the same day's header in the other tab counts
                // as a different item.
                item(key = "${day}$past") { SectionLabel(dayLabel(day)) }
                // Each row lands in exactly one day group, so ids stay unique across the whole
                // list.
                items(items, key = { it.id }) { row ->
                    Row(
                        Modifier
                            .padding(horizontal = Space.s4, vertical = Space.s1)
                            .clip(Radius.Lg)
                            .background(colors.surfaceAlt)
                            .then(
                                when {
                                    // The host check comes first, so hosts open their group even
                                    // for OPEN entries. Without a groupId, or with no openGroup
                                    // handler, the tap does nothing.
                                    row.hostDiscordUserId == r.myDiscordId -> Modifier.clickable {
                                        row.groupId?.let { nav.openGroup?.invoke(it) }
                                    }
                                    // Only non-host OPEN entries reach the params flow. Every
                                    // other row gets no click handler.
                                    row.status == Recruitment.Status.OPEN -> Modifier.clickable { nav.params?.invoke(row) }
                                    else -> Modifier
                                },
                            )
                            .padding(horizontal = Space.s3, vertical = Space.s3),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Space.s3),
                    ) {
                        Check(false, { }, Modifier.size(22.dp))
                        Column(Modifier.weight(1f)) {
                            Text("${formatClock(row.startsAt ?: row.createdAt)} · ${row.tags}", fontSize = 13.sp, color = colors.fg)
                            Text(
                                (stringResource(row.status.labelRes()) + if (row.groupId != null) " · ＋${row.stamps}" else ""),
                                fontSize = 11.sp,
                                color = colors.fgDim,
                                modifier = Modifier.padding(top = 1.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
