/*
 * Wraps content in the Beacon palette and Material3 theme, picking the dark or light palette from
 * a flag that defaults to the system setting.
 */
package app.beacon.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.dp

/**
 * Corner radii come in three sizes, with extraSmall and small sharing 8 dp and large and
 * extraLarge sharing 28 dp.
 */
private val BeaconShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

@Composable
fun BeaconTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val colors = if (dark) DarkBeaconColors else LightBeaconColors
    // Both layers get the same palette, so a token read through the local and through
    // MaterialTheme.colorScheme always agree.
    CompositionLocalProvider(LocalBeaconColors provides colors) {
        // Material3 components read the same palette through the color scheme.
        MaterialTheme(
            colorScheme = colors.toColorScheme(dark),
            shapes = BeaconShapes,
            typography = beaconTypography,
            content = content
        )
    }
}
