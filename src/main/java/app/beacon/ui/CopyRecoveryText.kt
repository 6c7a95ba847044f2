/*
 * Puts the text on the clipboard as a plain-text clip labelled "recovery". It must be called from
 * a coroutine.
 */
package app.beacon.ui

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

internal suspend fun copyRecoveryText(
    clipboard: Clipboard,
    text: String,
  ) {
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("recovery", text)))
}
