// Stand-in for the Mapbox Maps SDK (compose extension): composable content shown as a view annotation of the map.
package com.mapbox.maps.extension.compose.annotation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.ComposeView
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.extension.compose.LocalMapView

@Composable
fun ViewAnnotation(options: ViewAnnotationOptions, content: @Composable () -> Unit) {
  val map = LocalMapView.current
  val parent = rememberCompositionContext()
  val current by rememberUpdatedState(content)
  val view = remember(map) { ComposeView(map.context).apply { setParentCompositionContext(parent); setContent { current() } } }
  DisposableEffect(view) {
    map.viewAnnotationManager.addViewAnnotation(view, options)
    onDispose { map.viewAnnotationManager.removeViewAnnotation(view) }
  }
  SideEffect { map.viewAnnotationManager.updateViewAnnotation(view, options) }
}
