/*
 * When the Compose effect is disposed, closes the group chat model and then calls its load.
 */
package app.beacon.ui

import androidx.compose.runtime.DisposableEffectResult

import app.beacon.GroupChatModel

class GroupChatDisposeEffect(
    private val gc: GroupChatModel,
) : DisposableEffectResult {
    override fun dispose() {
        gc.close()
        gc.load()
    }
}
