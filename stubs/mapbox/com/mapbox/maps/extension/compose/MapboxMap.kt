// Stand-in for the Mapbox Maps SDK (compose extension): hosts the stand-in MapView bound to its viewport state.
package com.mapbox.maps.extension.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.animation.viewport.rememberMapViewportState
import com.mapbox.maps.extension.compose.ornaments.attribution.MapAttributionScope
import com.mapbox.maps.extension.compose.ornaments.compass.MapCompassScope
import com.mapbox.maps.extension.compose.ornaments.logo.MapLogoScope
import com.mapbox.maps.extension.compose.ornaments.scalebar.MapScaleBarScope
import com.mapbox.maps.extension.compose.style.standard.MapboxStandardStyle
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import kotlinx.coroutines.CoroutineScope

internal val LocalMapView = staticCompositionLocalOf<MapView> { error("outside MapboxMap") }

object MapboxMapScope

/**
 * Here the compass and scale bar default to drawing nothing, while the real MapboxMap shows both
 * by default.
 */
@Composable
fun MapboxMap(
  modifier: Modifier = Modifier,
  compass: @Composable MapCompassScope.() -> Unit = {},
  scaleBar: @Composable MapScaleBarScope.() -> Unit = {},
  logo: @Composable MapLogoScope.() -> Unit = { Logo() },
  attribution: @Composable MapAttributionScope.() -> Unit = { Attribution() },
  mapViewportState: MapViewportState = rememberMapViewportState(),
  onMapLongClickListener: OnMapLongClickListener? = null,
  style: @Composable () -> Unit = { MapboxStandardStyle() },
  content: (@Composable MapboxMapScope.() -> Unit)? = null,
) {
  val context = LocalContext.current
  val map = remember { MapView(context) }
  DisposableEffect(map, mapViewportState) {
    mapViewportState.shown = true
    map.onCameraChange = mapViewportState::moved
    map.onPuck = mapViewportState::puckMoved
    onDispose { mapViewportState.shown = false; map.onCameraChange = null; map.onPuck = null }
  }
  Box(modifier) {
    // The viewport state's camera is set directly on each update, so camera changes appear without
    // the real SDK's animation.
    AndroidView({ map }, Modifier.fillMaxSize()) {
      it.camera = mapViewportState.camera
      it.longClick = onMapLongClickListener
    }
    CompositionLocalProvider(LocalMapView provides map) {
      style()
      content?.invoke(MapboxMapScope)
    }
    MapCompassScope.compass()
    MapScaleBarScope.scaleBar()
    MapLogoScope(this).logo()
    MapAttributionScope(this).attribution()
  }
}

@Composable
fun MapEffect(key1: Any?, block: suspend CoroutineScope.(MapView) -> Unit) {
  val map = LocalMapView.current
  LaunchedEffect(key1) { block(map) }
}
