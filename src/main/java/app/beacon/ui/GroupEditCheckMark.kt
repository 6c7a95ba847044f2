/*
 * Composable that shows CheckMark for the on flag and adds nothing else.
 */
package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun GroupEditCheckMark(
    on: Boolean,
) {
    CheckMark(on)
}
