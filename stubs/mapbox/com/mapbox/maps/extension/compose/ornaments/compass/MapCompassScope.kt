// Stand-in for the Mapbox Maps SDK (compose extension): the compass slot's scope (the stand-in map never rotates).
package com.mapbox.maps.extension.compose.ornaments.compass

object MapCompassScope
