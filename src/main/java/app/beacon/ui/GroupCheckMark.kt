package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The check state is fixed when built, so a changed selection needs a new instance.
 */
internal class GroupCheckMark(private val on: Boolean): @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        CheckMark(on)
    }
}
