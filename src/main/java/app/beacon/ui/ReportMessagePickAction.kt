package app.beacon.ui

import androidx.compose.runtime.MutableState
import app.beacon.core.ChatMessage

/**
 * Click action for one row of the report message list: marks that row's [ChatMessage]
 * as the picked one by storing its uid in [picked].
 */
internal class ReportMessagePickAction(
    private val msg: ChatMessage,
    private val picked: MutableState<String?>,
) : () -> Unit {
    /**
     * Replaces any earlier pick, so only one row's uid is held at a time.
     */
    override fun invoke() { picked.value = msg.uid }
}
