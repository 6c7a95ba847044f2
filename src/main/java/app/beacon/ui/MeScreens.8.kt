package app.beacon.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beacon.ui.theme.Beacon

@Composable
private fun LinkRow(vector: ImageVector, label: String, url: String) {
    // Read here because composition locals can't be read inside the non-composable onClick lambda.
    val context = LocalUriHandler.current
    ListRow(
        label,
        64.dp,
        trailing = { Text("›", color = Beacon.colors.inkMuted, fontSize = 18.sp) },
        onClick = { context.openUri(url) },
        leading = { IconTile(vector) }
    )
}

/**
 * Same 64dp height and chevron as LinkRow, so settings and links look alike.
 */
@Composable
private fun SettingsRow(vector: ImageVector, label: String, onClick: () -> Unit) {
    ListRow(label, 64.dp, trailing = { Text("›", color = Beacon.colors.inkMuted, fontSize = 18.sp) }, onClick = onClick,
        leading = { IconTile(vector) })
}
