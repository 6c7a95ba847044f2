package app.beacon.ui

import androidx.compose.runtime.DisposableEffectResult

import app.beacon.RecruitModel

/** Releases the recruit model when the detail screen leaves composition. */
class ReleaseOnDispose(private val model: RecruitModel) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, releasing the model then.
     */
    override fun dispose() {
        model.release()
    }
}
