package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Trailing check mark, showing whether this friend is selected.
 */
private class GroupChatCreateCheck(
    private val on: Boolean,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        CheckMark(on)
    }
}
