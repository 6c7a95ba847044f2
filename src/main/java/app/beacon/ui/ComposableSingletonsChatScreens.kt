package app.beacon.ui

import androidx.compose.runtime.Composable
import com.mapbox.maps.extension.compose.ornaments.compass.MapCompassScope
import com.mapbox.maps.extension.compose.ornaments.scalebar.MapScaleBarScope

/**
 * Each lambda is created once when the object loads, so every caller shares that single instance.
 */
object ComposableSingletonsChatScreens {
  internal val `lambda$1735754913`: @Composable () -> Unit = {
    IconTile(BeaconIcons.group)
  }

  // Renders nothing in the map's compass slot.
  internal val `lambda$1804438958`: @Composable MapCompassScope.() -> Unit = {}

  // Renders nothing in the map's scale bar slot.
  internal val `lambda$-1249462848`: @Composable MapScaleBarScope.() -> Unit = {}
}
