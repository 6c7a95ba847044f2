/*
 * Checks under Robolectric that isRenderable follows whether a MapView or MapSurface can draw, and
 * that MapView's touch interception passes moves to the map only past the touch slop, except the
 * first such move on a view annotation. Each test builds its own activity and map, so the tests
 * share no state.
 */
package com.mapbox.maps

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.MotionEvent
import android.view.View.MeasureSpec
import android.view.Surface
import android.view.ViewGroup
import android.widget.TextView
import com.mapbox.geojson.Point
import com.mapbox.maps.coroutine.isRenderable
import com.mapbox.maps.viewannotation.geometry
import com.mapbox.maps.viewannotation.viewAnnotationOptions
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapboxPatchesTest {
  @Test fun isRenderableFollowsTheMapController() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val map = MapView(activity)
    val renderable = map.isRenderable()
    assertFalse(renderable.value)
    activity.setContentView(map)
    // Idling the main looper runs the pending layout, which gives the view a size; the map becomes
    // renderable only once it is attached and that size is nonzero.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(renderable.value)
    (map.parent as ViewGroup).removeView(map)
    assertFalse(renderable.value)

    val surface = MapSurface(Surface(SurfaceTexture(0)))
    surface.surfaceChanged(320, 240)
    assertTrue(surface.isRenderable().value)
    surface.surfaceDestroyed()
    assertFalse(surface.isRenderable().value)
  }

  @Test fun routerInterceptsMapMovesPastSlopButNotTheFirstOnAnAnnotation() {
    val ctx = Robolectric.buildActivity(Activity::class.java).setup().get()
    val map = MapView(ctx)
    map.viewAnnotationManager.addViewAnnotation(TextView(ctx).apply { text = "pin" }, viewAnnotationOptions { geometry(Point.fromLngLat(0.0, 0.0)) })
    // A 400 by 400 layout places the pin: with the camera centred on 0,0, the annotation sits in
    // the middle, near (200, 200).
    map.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY))
    map.layout(0, 0, 400, 400)
    fun touch(action: Int, x: Float, y: Float) = map.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    touch(MotionEvent.ACTION_DOWN, 20f, 20f)
    assertFalse(touch(MotionEvent.ACTION_MOVE, 21f, 20f))
    assertTrue(touch(MotionEvent.ACTION_MOVE, 80f, 20f))

    touch(MotionEvent.ACTION_DOWN, 200f, 200f)
    // The first move past slop that starts on the pin goes to the annotation; only the next move
    // is taken by the map.
    assertFalse(touch(MotionEvent.ACTION_MOVE, 260f, 200f))
    assertTrue(touch(MotionEvent.ACTION_MOVE, 270f, 200f))
  }
}
