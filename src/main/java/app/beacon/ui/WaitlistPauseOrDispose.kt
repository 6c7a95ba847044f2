package app.beacon.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pause and dispose both do nothing, so no resume work is ever undone.
 */
private class WaitlistPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to clean up on pause or dispose.
    }
}
