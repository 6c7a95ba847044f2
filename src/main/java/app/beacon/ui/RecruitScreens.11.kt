package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.beacon.RecruitModel
import app.beacon.ShareService
import app.beacon.core.api.models.Recruitment
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

@Composable
private fun DetailAction(model: RecruitModel, r: Recruitment, isOwner: Boolean, canCancel: Boolean, offer: Boolean) {
    val active = r.status == Recruitment.Status.ACTIVE
    val context = LocalContext.current
    // 出発と同時に位置の共有を始める。
    val share = rememberShareStarter { model.startRide(); ShareService.start(context, r.id, 0L) }
    when {
        // Branches are checked in order and only the first match shows a button, so an offering
        // owner of a matched recruitment gets the departure button, not completion.
        offer && isOwner && r.status == Recruitment.Status.MATCHED ->
            PrimaryButton(BeaconIcons.car, "迎えに出発", busy = model.busy, onClick = share)
        // Completion is offered to the owner when cancelling is allowed or the ride is active, but
        // never while still open.
        isOwner && (canCancel || active) && r.status != Recruitment.Status.OPEN ->
            PrimaryButton(BeaconIcons.check, "完了", busy = model.busy, onClick = { model.done() })
        isOwner && canCancel ->
            PrimaryButton(BeaconIcons.close, "取り下げ", busy = model.busy, onClick = { model.cancel() })
        // Non-owners who cannot cancel get no button, which also hides leaving and joining.
        !canCancel -> Unit
        r.my in setOf(Recruitment.My.APPLIED, Recruitment.My.APPROVED) ->
            PrimaryButton(BeaconIcons.close, "参加をやめる", busy = model.busy, onClick = { model.leave() })
        // Joining stays disabled once the deadline has passed; other participation states show
        // nothing.
        r.my == null || r.my == Recruitment.My.LEFT ->
            PrimaryButton(BeaconIcons.check, if (offer) "乗せて" else "参加",
                enabled = r.deadlineAt > now(), busy = model.busy, onClick = { model.join() })
    }
}

@Composable
private fun StatusChip(rec: Recruitment) {
    val c = Beacon.colors
    // The when covers every status, so adding one fails to compile here until it gets a label.
    val (label, filled) = when (rec.status) {
        Recruitment.Status.OPEN -> "募集中" to true
        Recruitment.Status.MATCHED -> "成立" to true
        Recruitment.Status.ACTIVE -> "実施中" to true
        Recruitment.Status.DONE -> "完了" to false
        Recruitment.Status.CANCELLED -> "取り下げ" to false
        Recruitment.Status.EXPIRED -> "不成立" to false
    }
    Box(
        Modifier.height(24.dp).clip(RoundedCornerShape(8.dp))
            .background(if (filled) c.primaryContainer else c.surfaceContainer)
            .padding(horizontal = Space.s2),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (filled) c.onPrimaryContainer else c.inkMuted,
        style = MaterialTheme.typography.labelMedium) }
}

@Composable
private fun Facts(r: Recruitment) {
    FactRow(listOf(
        "時刻" to startText(r),
        if (r.kind == Recruitment.Kind.OFFER_RIDE) "空席" to (r.capacity - r.approvedSeats).toString()
        else "人数" to "${r.approvedSeats} / ${r.capacity}",
        "締切" to timeText(r.deadlineAt),
    ))
}
