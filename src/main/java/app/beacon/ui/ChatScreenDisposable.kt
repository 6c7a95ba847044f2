/*
 * Disposal result that calls model.release() when its DisposableEffect leaves composition or
 * restarts.
 */
package app.beacon.ui

import androidx.compose.runtime.DisposableEffectResult
import app.beacon.RecruitModel

class ChatScreenDisposable(private val model: RecruitModel) : DisposableEffectResult {
    override fun dispose() {
        model.release()
    }
}
