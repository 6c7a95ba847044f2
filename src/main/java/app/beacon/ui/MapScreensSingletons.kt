/*
 * Provides empty composable lambdas for the map compass and scale bar slots, so passing them draws
 * nothing there.
 */
package app.beacon.ui

import androidx.compose.runtime.Composable

import com.mapbox.maps.extension.compose.ornaments.compass.MapCompassScope
import com.mapbox.maps.extension.compose.ornaments.scalebar.MapScaleBarScope

/**
 * As object fields, each lambda is created once and shared by every caller.
 */
internal object MapScreensSingletons {
    // Empty ornament content.
    internal val noCompass: @Composable MapCompassScope.() -> Unit =
        @Composable {
        }

    // Empty ornament content.
    internal val noScaleBar: @Composable MapScaleBarScope.() -> Unit =
        @Composable {
        }
}
