// Stand-in for the Mapbox Maps SDK: options of the viewport state that follows the location puck.
package com.mapbox.maps.plugin.viewport.data

class FollowPuckViewportStateOptions private constructor(val zoom: Double, val pitch: Double) {
  class Builder {
    private var z = 16.35
    private var p = 45.0
    /** The stand-in map never rotates: any bearing is kept as it is. */
    fun bearing(bearing: Double?) = this
    fun pitch(pitch: Double) = apply { p = pitch }
    fun zoom(zoom: Double) = apply { z = zoom }
    fun build() = FollowPuckViewportStateOptions(z, p)
  }
}
