// Stand-in for the Mapbox Maps SDK: the map's long-click listener.
package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point

fun interface OnMapLongClickListener {
  fun onMapLongClick(point: Point): Boolean
}
