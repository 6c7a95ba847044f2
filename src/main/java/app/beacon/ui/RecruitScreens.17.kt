package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.noticeText
import app.beacon.RecruitModel
import app.beacon.core.api.models.Notification
import app.beacon.core.api.models.NotificationReport
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@Composable
private fun NoticeRow(recruitModel: RecruitModel, friendsModel: FriendsModel, nav: Nav, n: Notification) {
    val colors = Beacon.colors
    val actorName = n.actor?.displayName ?: ""
    // Falls back from a payload that returns null to the official event title, then to a fixed
    // label.
    val eventTitle =
        n.recruitment?.let { recruitModel.payload(it.id, it.payload, it.contentKey)?.title }
            ?: n.officialEvent?.title
            ?: "募集"
    // When noticeText returns null for this type, the composable returns before emitting anything,
    // so no row is shown.
    val text = noticeText(n.type, actorName, eventTitle) ?: return
    val report = n.report
    // A notice is tappable where it can go somewhere: a report card, a recruit, an official event,
    // the requests inbox or a profile. Moderation notices without a report lead nowhere and show the app icon.
    val isModeration = n.type.startsWith("report_") || n.type == "suspension_lifted"
    // Order matters: a report is checked before isModeration so moderation notices carrying one
    // still open their card, and isModeration comes before the actor branches so a report notice
    // without one never falls through to a profile.
    val destination = when {
        report != null -> Screen.ReportResult(n.type == "report_actioned", reportWhat(report), report.createdAt)
        isModeration -> null
        n.recruitment != null -> Screen.Detail(n.recruitment!!.id)
        n.officialEvent != null -> Screen.OfficialEvent(n.officialEvent!!.id)
        n.type == "friend_request" -> Screen.Requests
        n.actor != null -> Screen.Profile(n.actor!!.id)
        else -> null
    }
    Row(
        Modifier.fillMaxWidth().height(72.dp).let { m -> if (destination != null) m.clickable { nav.go(destination) } else m }.padding(horizontal = Space.s4),
        horizontalArrangement = Arrangement.spacedBy(Space.s4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val actor = n.actor
        if (isModeration) {
            IconTile(BeaconIcons.beacon, tinted = true, size = 48.dp)
        } else if (actor != null) {
            Avatar(actor.displayName, friendsModel.avatar(actor.id, actor.avatar), size = 48.dp)
        } else {
            IconTile(BeaconIcons.bell, size = 48.dp)
        }
        Text(text, color = colors.ink, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // createdAt is epoch seconds; it is compared with today in the device's zone, so the same
        // notice can switch from a time to a day label when the zone changes.
        val day = Instant.ofEpochSecond(n.createdAt).atZone(ZoneId.systemDefault()).toLocalDate()
        Muted(if (day == LocalDate.now()) timeText(n.createdAt) else dayLabel(day))
        if (!n.read) Box(Modifier.size(8.dp).clip(CircleShape).background(colors.primary))
    }
}

/**
 * The when is exhaustive over Kind, so adding a kind fails compilation until it is handled here.
 */
private fun reportWhat(r: NotificationReport): String = when (r.kind) {
    NotificationReport.Kind.USER -> r.targetName
    NotificationReport.Kind.MESSAGE -> "${r.targetName}のメッセージ"
    NotificationReport.Kind.RECRUITMENT -> "${r.targetName}の募集"
}
