/*
 * Turns on the map's location component with a default 2D puck and no bearing, so it shows
 * position but not heading.
 */
package app.beacon.ui

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.locationcomponent.createDefault2DPuck
import com.mapbox.maps.plugin.locationcomponent.location
import kotlinx.coroutines.CoroutineScope

// 地図上に現在地の 2D パックを表示する。
suspend fun CoroutineScope.enableLocationPuck(view: MapView) {
    view.location.updateSettings {
        enabled = true
        locationPuck = createDefault2DPuck(withBearing = false)
    }
}
