package app.beacon.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// 日付も選ぶ場合は日付→時刻の二段階、そうでなければ今日の時刻のみを選ぶ。
// 決定時に選んだ日時のエポック秒を onPick に渡す。
@Composable
fun DateTimeDialog(dateToo: Boolean, onDismiss: () -> Unit, onPick: (Long) -> Unit) {
    val zone = ZoneId.systemDefault()
    // A null selDate means the date step is showing; when only a time is picked it starts as
    // today, so the dialog opens on the time step.
    var selDate by remember { mutableStateOf<LocalDate?>(if (dateToo) null else LocalDate.now(zone)) }
    // DatePicker は UTC 0:00 のミリ秒で日付を扱う。
    val dateState = rememberDatePickerState(
        initialSelectedDateMillis = LocalDate.now(zone)
            .atStartOfDay(java.time.ZoneId.of("UTC"))
            .toInstant()
            .toEpochMilli(),
    )
    // Defaults to the next full hour, wrapping past midnight: at 23:40 the picker opens at 0:00.
    val timeState = rememberTimePickerState(
        initialHour = (java.time.ZonedDateTime.now(zone).hour + 1) % 24,
        initialMinute = 0, is24Hour = true,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (selDate == null) {
                    // 日付を確定して時刻選択へ進む
                    val millis = dateState.selectedDateMillis
                    // With no date selected, falls back to today.
                    val ld = millis?.let {
                        // Read the picker value back in UTC, matching how it was stored;
                        // converting in the local zone would give the previous day wherever the
                        // offset is negative.
                        Instant.ofEpochMilli(it).atZone(java.time.ZoneId.of("UTC")).toLocalDate()
                    } ?: LocalDate.now(zone)
                    selDate = ld
                } else {
                    val d = selDate!!
                    val dt = d.atTime(timeState.hour, timeState.minute).atZone(zone)
                    // 時刻のみ選ぶ場合、過ぎた時刻は翌日とみなす
                    val finalDt = if (dateToo || dt.isAfter(java.time.ZonedDateTime.now(zone))) dt else dt.plusDays(1)
                    // Passes epoch seconds, not milliseconds.
                    onPick(finalDt.toEpochSecond())
                }
            }) { Text(if (selDate == null) "次へ" else "決定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
        text = {
            if (selDate == null) {
                DatePicker(state = dateState, title = null, headline = null, showModeToggle = false)
            } else {
                TimePicker(state = timeState)
            }
        },
    )
}
