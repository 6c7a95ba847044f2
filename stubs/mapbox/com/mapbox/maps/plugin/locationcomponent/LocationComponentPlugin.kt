// Stand-in for the Mapbox Maps SDK: the location component, fed by the platform LocationManager (GPS provider).
package com.mapbox.maps.plugin.locationcomponent

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck2D

class LocationComponentSettings {
  var enabled = false
  var locationPuck = createDefault2DPuck()
}

/**
 * Keeps only the bearing flag, whereas the Mapbox puck also carries its top, bearing and shadow
 * images.
 */
fun createDefault2DPuck(withBearing: Boolean = false) = LocationPuck2D(withBearing)

class LocationComponentPlugin internal constructor(private val mapView: MapView) {
  internal val settings = LocationComponentSettings()
  private val manager by lazy { mapView.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
  private val listener = LocationListener { mapView.puckAt(it) }

  fun updateSettings(block: LocationComponentSettings.() -> Unit) {
    settings.block()
    restart()
  }

  internal fun restart() {
    stop()
    val ctx = mapView.context
    if (!settings.enabled || !mapView.isAttachedToWindow ||
      ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
    manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let(mapView::puckAt)
    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
  }

  internal fun stop() {
    manager.removeUpdates(listener)
    mapView.puckAt(null)
  }
}

val MapView.location: LocationComponentPlugin get() = locationComponent
