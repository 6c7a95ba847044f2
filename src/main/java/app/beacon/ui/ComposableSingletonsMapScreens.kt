package app.beacon.ui

import androidx.compose.runtime.Composable

import com.mapbox.maps.extension.compose.ornaments.compass.MapCompassScope
import com.mapbox.maps.extension.compose.ornaments.scalebar.MapScaleBarScope

/**
 * Both bodies are empty. Keeping them as shared instances means each use passes the same object
 * rather than building a fresh lambda.
 */
object `ComposableSingletons$MapScreensKt` {
    // Empty ornament content.
    internal val `lambda$1688431623`: @Composable MapCompassScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1688431623, false,
            (@Composable fun MapCompassScope.() {
            })
        ) as @Composable MapCompassScope.() -> Unit

    // Empty ornament content.
    internal val `lambda$956289305`: @Composable MapScaleBarScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(956289305, false,
            (@Composable fun MapScaleBarScope.() {
            })
        ) as @Composable MapScaleBarScope.() -> Unit
}
