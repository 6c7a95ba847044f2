package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class GroupEditCheckMark(
    private val on: Boolean,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(receiver: RowScope) {
        // The RowScope receiver goes unused; only on decides the mark.
        CheckMark(on)
    }
}
