/*
 * Effect result that shuts down the scanner's executor when the effect is disposed.
 */
package app.beacon.ui

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.ExecutorService

class QrScannerDisposer(
  private val executor: ExecutorService,
) : DisposableEffectResult {
  override fun dispose() {
    // shutdown lets tasks already submitted finish but rejects new ones.
    executor.shutdown()
  }
}
