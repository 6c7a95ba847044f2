// Stand-in for the Mapbox Maps SDK: camera options and state (no bearing: the stand-in map never rotates).
package com.mapbox.maps

import com.mapbox.geojson.Point

data class CameraState(val center: Point, val zoom: Double, val pitch: Double)

class CameraOptions private constructor(val center: Point?, val zoom: Double?, val pitch: Double?) {
  class Builder {
    private var c: Point? = null
    private var z: Double? = null
    private var p: Double? = null
    fun center(center: Point?) = apply { c = center }
    fun zoom(zoom: Double?) = apply { z = zoom }
    fun pitch(pitch: Double?) = apply { p = pitch }
    fun build() = CameraOptions(c, z, p)
  }
}
