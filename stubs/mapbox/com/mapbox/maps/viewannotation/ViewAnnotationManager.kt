// Stand-in for the Mapbox Maps SDK: view annotations as child views of the MapView, placed by the camera.
package com.mapbox.maps.viewannotation

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions

interface ViewAnnotationManager {
  fun addViewAnnotation(view: View, options: ViewAnnotationOptions)
  fun updateViewAnnotation(view: View, options: ViewAnnotationOptions): Boolean
  fun removeViewAnnotation(view: View): Boolean
}

internal class ViewAnnotationManagerImpl(private val mapView: MapView) : ViewAnnotationManager {
  private val views = LinkedHashMap<View, ViewAnnotationOptions>()

  override fun addViewAnnotation(view: View, options: ViewAnnotationOptions) {
    views[view] = options
    mapView.addView(view, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
  }

  override fun updateViewAnnotation(view: View, options: ViewAnnotationOptions): Boolean {
    if (view !in views) return false
    views[view] = options
    mapView.requestLayout()
    return true
  }

  override fun removeViewAnnotation(view: View): Boolean {
    if (views.remove(view) == null) return false
    mapView.removeView(view)
    return true
  }

  fun viewAnnotationViewAt(x: Float, y: Float): View? =
    views.keys.lastOrNull { it.visibility == View.VISIBLE && x >= it.left && x < it.right && y >= it.top && y < it.bottom }

  /** Places each view at its point by the first anchor; one that may not overlap hides behind those placed before it or the puck. */
  fun layout() {
    val placed = mutableListOf<Rect>()
    val puck = mapView.puckPixel()
    for ((view, o) in views) {
      val p = mapView.pixelFor(o.point)
      val w = view.measuredWidth
      val h = view.measuredHeight
      // Only the first anchor counts, and any anchor but BOTTOM centres the view on its point;
      // Mapbox tries the anchors in order until one fits and applies each anchor's offsets, which
      // this layout never reads.
      val top = if (o.variableAnchors.firstOrNull()?.anchor == ViewAnnotationAnchor.BOTTOM) p.y - h else p.y - h / 2f
      val r = Rect((p.x - w / 2f).toInt(), top.toInt(), (p.x - w / 2f).toInt() + w, top.toInt() + h)
      view.layout(r.left, r.top, r.right, r.bottom)
      val hidden = (!o.allowOverlap && placed.any { Rect.intersects(it, r) }) ||
        (!o.allowOverlapWithPuck && puck != null && r.contains(puck.x.toInt(), puck.y.toInt()))
      view.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
      if (!hidden) placed += r
    }
  }
}

fun viewAnnotationOptions(block: ViewAnnotationOptions.Builder.() -> Unit): ViewAnnotationOptions =
  ViewAnnotationOptions.Builder().apply(block).build()

fun ViewAnnotationOptions.Builder.geometry(geometry: Point): ViewAnnotationOptions.Builder = apply { point = geometry }

fun ViewAnnotationOptions.Builder.annotationAnchor(block: ViewAnnotationAnchorConfig.Builder.() -> Unit): ViewAnnotationOptions.Builder =
  variableAnchors(listOf(ViewAnnotationAnchorConfig.Builder().apply(block).build()))
