/*
 * Stores each tapped image in viewingState, replacing any image stored there before.
 */
package app.beacon.ui

import androidx.compose.runtime.MutableState
import app.beacon.core.ChatImage

internal class ChatImageViewer(private val viewingState: MutableState<ChatImage?>) : (ChatImage) -> Unit {
    override fun invoke(image: ChatImage) {
        viewingState.value = image
    }
}
