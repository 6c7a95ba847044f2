package com.mapbox.maps.coroutine

import com.mapbox.maps.MapView
import kotlinx.coroutines.flow.StateFlow

/**
 * Returns a [StateFlow] indicating whether the map associated with this [MapView] is currently renderable.
 */
fun MapView.isRenderable(): StateFlow<Boolean> {
  // Returns the controller's flow; collectors receive its current value immediately.
  return this.mapController.isRenderable
}
