package app.beacon.ui

import androidx.compose.runtime.DisposableEffectResult

import app.beacon.DmModel

/** Closes the DM model and loads it again when the effect is disposed. */
class DmChatDisposeResult(private val dm: DmModel) : DisposableEffectResult {
    /**
     * Order matters: the model is closed first, then loaded again.
     */
    override fun dispose() {
        dm.close()
        dm.load()
    }
}
