// Stand-in for the Mapbox Maps SDK (compose extension): the scale bar slot's scope.
package com.mapbox.maps.extension.compose.ornaments.scalebar

object MapScaleBarScope
