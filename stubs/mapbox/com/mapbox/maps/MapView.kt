// Stand-in for the Mapbox Maps SDK: a plain view with a solid background, a web-mercator camera and view annotations.
package com.mapbox.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.location.Location
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.viewannotation.ViewAnnotationManager
import com.mapbox.maps.viewannotation.ViewAnnotationManagerImpl
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

class MapView(context: Context) : FrameLayout(context) {
  internal val mapController = MapController()
  private val annotations = lazy { ViewAnnotationManagerImpl(this) }
  val viewAnnotationManager: ViewAnnotationManager by annotations
  internal val isViewAnnotationManagerInitialized get() = annotations.isInitialized()
  internal val locationComponent = LocationComponentPlugin(this)
  internal var camera = CameraState(Point.fromLngLat(0.0, 0.0), 0.0, 0.0)
    set(value) { if (field != value) { field = value; requestLayout(); invalidate() } }
  internal var onCameraChange: ((CameraState) -> Unit)? = null
  internal var onPuck: ((Point) -> Unit)? = null
  internal var longClick: OnMapLongClickListener? = null
  private var puck: Location? = null
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val router = ViewAnnotationGestureRouter(this)
  private val slop = ViewConfiguration.get(context).scaledTouchSlop
  private var downX = 0f
  private var downY = 0f
  /**
   * Only one-finger panning and long press are handled; there is no pinch zoom, double-tap zoom or
   * fling, unlike the real map's gestures.
   */
  private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent) = true
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
      camera = camera.copy(center = pointAt(width / 2f + dx, height / 2f + dy))
      onCameraChange?.invoke(camera)
      return true
    }
    override fun onLongPress(e: MotionEvent) { longClick?.onMapLongClick(pointAt(e.x, e.y)) }
  })

  init { setWillNotDraw(false) }

  private val scale get() = 512 * 2.0.pow(camera.zoom) * resources.displayMetrics.density
  private fun mercX(lng: Double) = (lng + 180) / 360
  private fun mercY(lat: Double) = (1 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / PI) / 2

  /**
   * Pitch is ignored: points are projected as if the camera looked straight down, while the real
   * map tilts its projection with pitch.
   */
  internal fun pixelFor(p: Point) = PointF(
    (width / 2 + (mercX(p.longitude()) - mercX(camera.center.longitude())) * scale).toFloat(),
    (height / 2 + (mercY(p.latitude()) - mercY(camera.center.latitude())) * scale).toFloat(),
  )

  internal fun pointAt(x: Float, y: Float): Point {
    val mx = mercX(camera.center.longitude()) + (x - width / 2) / scale
    val my = (mercY(camera.center.latitude()) + (y - height / 2) / scale).coerceIn(0.0, 1.0)
    return Point.fromLngLat((mx * 360).mod(360.0) - 180, Math.toDegrees(atan(sinh(PI * (1 - 2 * my)))))
  }

  internal fun puckAt(location: Location?) {
    puck = location
    requestLayout(); invalidate()
    location?.let { onPuck?.invoke(Point.fromLngLat(it.longitude, it.latitude)) }
  }

  internal fun puckPixel() = puck?.let { pixelFor(Point.fromLngLat(it.longitude, it.latitude)) }

  private fun render(attached: Boolean = isAttachedToWindow) {
    mapController.isRenderable.value = attached && width > 0 && height > 0
  }

  override fun onAttachedToWindow() { super.onAttachedToWindow(); render(); locationComponent.restart() }
  override fun onDetachedFromWindow() { render(false); locationComponent.stop(); super.onDetachedFromWindow() }
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = render()

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec))
    measureChildren(widthMeasureSpec, heightMeasureSpec)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    if (isViewAnnotationManagerInitialized) (viewAnnotationManager as ViewAnnotationManagerImpl).layout()
  }

  /**
   * Only the location puck is drawn; no tiles or style are rendered, unlike the real MapView.
   */
  override fun onDraw(canvas: Canvas) {
    val p = puckPixel() ?: return
    val d = resources.displayMetrics.density
    paint.color = Color.WHITE; canvas.drawCircle(p.x, p.y, 10 * d, paint)
    paint.color = Color.rgb(0x1D, 0x8C, 0xF0); canvas.drawCircle(p.x, p.y, 7 * d, paint)
    val l = puck!!
    if (locationComponent.settings.locationPuck.withBearing && l.hasBearing()) {
      val a = Math.toRadians(l.bearing.toDouble())
      paint.strokeWidth = 3 * d
      canvas.drawLine(p.x, p.y, p.x + (16 * d * sin(a)).toFloat(), p.y - (16 * d * cos(a)).toFloat(), paint)
    }
  }

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; router.onDown(ev) }
      MotionEvent.ACTION_MOVE -> if (router.shouldInterceptMove(hypot(ev.x - downX, ev.y - downY) > slop)) {
        // the map takes over the gesture: its detector starts from here
        gestures.onTouchEvent(MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_DOWN })
        return true
      }
    }
    return false
  }

  override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    router.requestDisallowInterceptTouchEvent(disallowIntercept)
    super.requestDisallowInterceptTouchEvent(disallowIntercept)
  }

  override fun onTouchEvent(event: MotionEvent) = gestures.onTouchEvent(event)
}
