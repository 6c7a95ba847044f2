package com.mapbox.maps.coroutine

import com.mapbox.maps.MapSurface
import kotlinx.coroutines.flow.StateFlow

/**
 * Returns a [StateFlow] indicating whether the map associated with this [MapSurface] is currently renderable.
 */
fun MapSurface.isRenderable(): StateFlow<Boolean> {
  // Returns the controller's flow; collectors receive its current value immediately.
  return this.mapController.isRenderable
}
