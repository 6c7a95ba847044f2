// Stand-in for the Mapbox Maps SDK: a map drawn onto a given Surface, renderable while the surface has a size.
package com.mapbox.maps

import android.view.Surface
import kotlinx.coroutines.flow.MutableStateFlow

internal class MapController {
  val isRenderable = MutableStateFlow(false)
}

class MapSurface(val surface: Surface) {
  internal val mapController = MapController()
  fun surfaceChanged(width: Int, height: Int) { mapController.isRenderable.value = width > 0 && height > 0 }
  fun surfaceDestroyed() { mapController.isRenderable.value = false }
}
