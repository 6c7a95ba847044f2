package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.Recruitment
import app.beacon.ui.theme.Beacon
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * No year and no padding: March 5 of any year renders as "3/5".
 */
private val md = DateTimeFormatter.ofPattern("M/d")
private fun dayLabel(d: LocalDate): String {
    val today = LocalDate.now(ZoneId.systemDefault())
    return when (d) {
        today -> "今日"
        today.plusDays(1) -> "明日"
        today.minusDays(1) -> "昨日"
        else -> md.format(d)
    }
}

/**
 * Otherwise shows startsAt, or createdAt when startsAt is null.
 */
internal fun myLabel(r: Recruitment): String =
    when {
        // Branch order sets priority: a hosted recruitment reads 主催 whatever its status, and a
        // matched or active one reads 成立 even when the user applied.
        r.my == Recruitment.My.HOST -> "主催"
        r.status == Recruitment.Status.MATCHED || r.status == Recruitment.Status.ACTIVE -> "成立"
        r.my == Recruitment.My.APPLIED -> "応募中"
        else -> timeText(r.startsAt ?: r.createdAt)
    }

@Composable
fun NotificationsScreen(r: RecruitModel, f: FriendsModel, nav: Nav, bottom: PaddingValues) {
    LaunchedEffect(Unit) { // refresh and mark everything read on open
        r.refresh()
        r.readAll()
    }
    val today = LocalDate.now(ZoneId.systemDefault())
    val (todayN, earlier) =
        r.notifications.partition {
            // createdAt is epoch seconds, bucketed into days in the device zone.
            java.time.Instant.ofEpochSecond(it.createdAt).atZone(ZoneId.systemDefault()).toLocalDate() == today
        }
    Column(Modifier.fillMaxSize().background(Beacon.colors.surface_0).statusBarsPadding()) {
        TopBar("通知")
        LazyColumn(contentPadding = bottom) {
            if (todayN.isNotEmpty()) {
                item { Text("今日", style = Beacon.type.label) }
                // Both groups share one LazyColumn, so ids must be unique across todayN and
                // earlier, as duplicate keys throw.
                items(todayN, key = { it.id }) { n ->
                    NotifRow(n, r, f, nav)
                }
            }
            if (earlier.isNotEmpty()) {
                item { Text("それ以前", style = Beacon.type.label) }
                items(earlier, key = { it.id }) { n ->
                    NotifRow(n, r, f, nav)
                }
            }
        }
    }
}
