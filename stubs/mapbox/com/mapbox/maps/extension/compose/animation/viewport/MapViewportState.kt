// Stand-in for the Mapbox Maps SDK (compose extension): the camera of a MapboxMap, set directly or following the puck.
package com.mapbox.maps.extension.compose.animation.viewport

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions

class MapViewportState {
  internal var camera by mutableStateOf(CameraState(Point.fromLngLat(0.0, 0.0), 0.0, 0.0))
  internal var shown by mutableStateOf(false)
  private var follow: FollowPuckViewportStateOptions? = null

  /** The camera of the map showing this state; null while no map shows it. */
  val cameraState: CameraState? get() = camera.takeIf { shown }

  fun setCameraOptions(block: CameraOptions.Builder.() -> Unit) = set(CameraOptions.Builder().apply(block).build())

  /** The stand-in jumps to the camera without animation. */
  fun flyTo(cameraOptions: CameraOptions) = set(cameraOptions)

  /** From the next puck location on, the camera follows it. */
  fun transitionToFollowPuckState(followPuckViewportStateOptions: FollowPuckViewportStateOptions) {
    follow = followPuckViewportStateOptions
  }

  private fun set(o: CameraOptions) {
    follow = null
    camera = CameraState(o.center ?: camera.center, o.zoom ?: camera.zoom, o.pitch ?: camera.pitch)
  }

  internal fun moved(state: CameraState) { follow = null; camera = state }

  internal fun puckMoved(p: Point) { follow?.let { camera = CameraState(p, it.zoom, it.pitch) } }
}

@Composable
fun rememberMapViewportState(init: MapViewportState.() -> Unit = {}): MapViewportState = remember { MapViewportState().apply(init) }
