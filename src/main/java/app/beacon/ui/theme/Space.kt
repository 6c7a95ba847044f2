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

    // Call sites also spell the scale in upper case; the JVM names keep the getters apart.
    @get:JvmName("upperS1") val S1 get() = s1
    @get:JvmName("upperS2") val S2 get() = s2
    @get:JvmName("upperS3") val S3 get() = s3
    @get:JvmName("upperS4") val S4 get() = s4
    @get:JvmName("upperS6") val S6 get() = s6
    @get:JvmName("upperS8") val S8 get() = s8
}
