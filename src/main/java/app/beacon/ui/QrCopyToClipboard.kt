/*
 * Suspend action that copies text to the clipboard as a plain-text clip. The coroutine scope it
 * receives is not used.
 */
package app.beacon.ui

import android.content.ClipData

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

import kotlinx.coroutines.CoroutineScope

private class QrCopyToClipboard(
  private val clipboard: Clipboard,
  private val text: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    copy()
  }

  private suspend fun copy() {
    // "Beacon" is the clip's label. The copied content is text.
    val clip = ClipData.newPlainText("Beacon", text)
    clipboard.setClipEntry(ClipEntry(clip))
  }
}
