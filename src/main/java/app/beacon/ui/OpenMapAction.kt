/*
 * Sets mapState to true on each call; nothing here sets it back to false.
 */
package app.beacon.ui

import androidx.compose.runtime.MutableState

internal class OpenMapAction(private val mapState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        mapState.value = true
    }
}
