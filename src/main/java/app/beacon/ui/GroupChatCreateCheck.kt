/*
 * Composable wrapper that shows a check mark, ticked or not according to on.
 */
package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun GroupChatCreateCheck(
    on: Boolean,
) {
    CheckMark(on)
}
