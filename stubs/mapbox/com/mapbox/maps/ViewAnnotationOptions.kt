// Stand-in for the Mapbox Maps SDK: options of a view annotation placed at a point.
package com.mapbox.maps

import com.mapbox.geojson.Point

/**
 * Only CENTER and BOTTOM exist here; the real enum also has top, side and corner anchors.
 */
enum class ViewAnnotationAnchor { CENTER, BOTTOM }

class ViewAnnotationAnchorConfig private constructor(val anchor: ViewAnnotationAnchor) {
  class Builder {
    private var a = ViewAnnotationAnchor.CENTER
    fun anchor(anchor: ViewAnnotationAnchor) = apply { a = anchor }
    fun build() = ViewAnnotationAnchorConfig(a)
  }
}

class ViewAnnotationOptions private constructor(
  val point: Point,
  val variableAnchors: List<ViewAnnotationAnchorConfig>,
  val allowOverlap: Boolean,
  val allowOverlapWithPuck: Boolean,
) {
  class Builder {
    internal var point: Point? = null
    private var anchors = emptyList<ViewAnnotationAnchorConfig>()
    private var overlap = false
    private var overlapPuck = false
    fun variableAnchors(variableAnchors: List<ViewAnnotationAnchorConfig>) = apply { anchors = variableAnchors }
    fun allowOverlap(allowOverlap: Boolean) = apply { overlap = allowOverlap }
    fun allowOverlapWithPuck(allowOverlapWithPuck: Boolean) = apply { overlapPuck = allowOverlapWithPuck }
    fun build() = ViewAnnotationOptions(requireNotNull(point) { "geometry is not set" }, anchors, overlap, overlapPuck)
  }
}
