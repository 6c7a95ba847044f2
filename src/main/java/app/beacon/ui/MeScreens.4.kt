package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

@Composable
private fun Chip(label: String?, on: Boolean, icon: androidx.compose.ui.graphics.vector.ImageVector? = null, onClick: () -> Unit) {
    // An icon-only chip still needs a spoken description
    Box(Modifier.height(48.dp).clickable(role = Role.Button, onClick = onClick).semantics { if (label == null) contentDescription = "時刻を選ぶ" }, contentAlignment = Alignment.Center) {
        // The 40dp pill sits inside the 48dp clickable box, so it looks smaller while keeping a
        // 48dp touch target.
        Row(
            Modifier
                .height(40.dp)
                .clip(CircleShape)
                .background(if (on) Beacon.colors.ink else Beacon.colors.surfaceContainer)
                .padding(horizontal = Space.s4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Foreground colors invert with the background so text and icon stay readable when on.
            val fg = if (on) Beacon.colors.surface else Beacon.colors.ink
            // No icon description, since the label or the box semantics already speak for the
            // chip.
            if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = fg)
            if (label != null) Text(label, style = MaterialTheme.typography.labelLarge, color = fg)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeDialog(onDismiss: () -> Unit, onPick: (Long) -> Unit) {
    // Starts at the next full hour, wrapping 23 to 0; at 14:37 the picker opens on 15:00.
    val now = rememberTimePickerState(initialHour = (java.time.LocalTime.now().hour + 1) % 24, initialMinute = 0, is24Hour = true)
    // Confirming only calls onPick with epoch seconds and does not call onDismiss, so the caller
    // closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val z = java.time.ZoneId.systemDefault()
                var t = java.time.ZonedDateTime.now(z).withHour(now.hour).withMinute(now.minute).withSecond(0)
                // A time that has already passed today means the same time tomorrow
                if (!t.isAfter(java.time.ZonedDateTime.now(z))) t = t.plusDays(1)
                onPick(t.toEpochSecond())
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
        text = { TimePicker(state = now) },
    )
}

/**
 * Epoch seconds, with milliseconds truncated; three hours from 1000 s gives 1000 + 3 × 3600 =
 * 11800.
 */
private fun hoursLater(h: Long): Long = System.currentTimeMillis() / 1000 + h * 3600

private fun endOfToday(): Long {
    val z = java.time.ZoneId.systemDefault()
    // 23:59:00 local time today, one minute before midnight; a call made after 23:59 returns a
    // time already past.
    return java.time.ZonedDateTime.now(z).withHour(23).withMinute(59).withSecond(0).withNano(0).toEpochSecond()
}
