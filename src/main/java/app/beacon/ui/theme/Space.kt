package app.beacon.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Space: spacing scale in 4 dp steps.
object Space {
    /**
     * Each size is its suffix times 4 dp, e.g. s6 = 24 dp.
     */
    val s1: Dp = 4.dp
    val s2: Dp = 8.dp
    val s3: Dp = 12.dp
    val s4: Dp = 16.dp
    val s6: Dp = 24.dp
    val s8: Dp = 32.dp
}
