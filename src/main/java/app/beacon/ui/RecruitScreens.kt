package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.beacon.core.api.models.Recruitment
import app.beacon.ui.theme.Beacon
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val md = DateTimeFormatter.ofPattern("M/d")

/** 日時表示 — 時刻は端末ローカル（デバイスの設定に追従）で出す。 */
fun whenText(epoch: Long): String {
    val zone = ZoneId.systemDefault()
    // Epoch is in seconds; the date uses the same zone as today so comparisons match the device's
    // local day.
    val d = Instant.ofEpochSecond(epoch).atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    // Other days, including past ones, show as M/d without a year, e.g. 3/5.
    val day = when (d) {
        today -> "今日"
        today.plusDays(1) -> "明日"
        else -> md.format(d)
    }
    return "$day ${timeText(epoch)}"
}

/** 期間付き（開始・終了）/ 今すぐ / 開始時刻のみ、を一様に扱う開始表示文字列。 */
fun startText(r: Recruitment): String = when {
    // NOW is checked first, so it wins even when endsAt is set.
    r.timeMode == Recruitment.TimeMode.NOW -> "今すぐ"
    // The end shows only its time, even when it falls on a later day.
    r.endsAt != null -> "${whenText(r.startsAt ?: 0L)}〜${timeText(r.endsAt!!)}"
    else -> whenText(r.startsAt ?: r.createdAt)
}

private fun now() = System.currentTimeMillis() / 1000

/** 種別アイコンのタイル（カード・詳細ヘッダ共通）。 */
@Composable
fun KindTile(ride: Boolean, size: Dp = 40.dp) {
    val c = Beacon.colors
    val bg = if (ride) c.rideContainer else c.primaryContainer
    val fg = if (ride) c.rideInk else c.onPrimaryContainer
    Box(
        Modifier.size(size).clip(CircleShape).background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (ride) BeaconIcons.car else BeaconIcons.beacon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = fg,
        )
    }
}
