/*
 * A Compose disposal result: when its effect is disposed, dispose() resets Shared.showing to null.
 */
package app.beacon.ui

import androidx.compose.runtime.DisposableEffectResult

import app.beacon.Shared

internal class ShowingReset : DisposableEffectResult {
    override fun dispose() {
        Shared.showing = null
    }
}
