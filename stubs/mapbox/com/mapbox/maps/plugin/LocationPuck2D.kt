// Stand-in for the Mapbox Maps SDK: the 2D location puck (a dot, with a heading tick when withBearing).
package com.mapbox.maps.plugin

class LocationPuck2D(val withBearing: Boolean)
