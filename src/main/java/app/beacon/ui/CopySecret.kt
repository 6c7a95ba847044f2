package app.beacon.ui

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import app.beacon.core.api.models.TotpSetup

internal suspend fun copySecret(
    clipboard: Clipboard,
    setup: TotpSetup,
  ) {
    // Copies the raw TOTP secret as plain text, labelled "secret".
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("secret", setup.secret)))
}
