package com.mapbox.maps

import android.view.MotionEvent
import com.mapbox.maps.viewannotation.ViewAnnotationManagerImpl

/**
 * Encapsulates the gesture-arbitration state machine for routing single-finger
 * touches between a hosted [ViewAnnotation] and the host map.
 *
 * Keeps the per-sequence state (`downOnViewAnnotation`, `decisionMoveDispatched`,
 * `disallowIntercept`) together so it can be read as a unit.
 *
 * The router does NOT itself request parent disallow-intercept or throw a fake
 * DOWN event; those are side effects the host [MapView] performs in response
 * to the booleans returned here.
 */
internal class ViewAnnotationGestureRouter(private val mapView: MapView) {

  private var disallowIntercept: Boolean = false
  private var downOnViewAnnotation: Boolean = false

  /** True once a MOVE has been processed for the current view-annotation-DOWN sequence. */
  private var decisionMoveDispatched: Boolean = false

  /**
   * Records a request to disallow intercepting touch events.
   * The router answers [shouldInterceptMove] accordingly.
   */
  fun requestDisallowInterceptTouchEvent(disallow: Boolean) {
    disallowIntercept = disallow
  }

  /**
   * Called whenever a DOWN event is observed.
   *
   * Computes and caches whether the DOWN is over a view annotation, and resets
   * per-sequence state (disallow-intercept flag, decision-MOVE flag).
   */
  fun onDown(event: MotionEvent) {
    // Reset before the hit test so a disallow request or decision from the previous sequence never
    // carries over.
    disallowIntercept = false
    decisionMoveDispatched = false
    downOnViewAnnotation = isDownOnViewAnnotation(event)
  }

  /**
   * Decides whether to intercept the current MOVE (true) or let it flow
   * through (false).
   *
   * A pending [disallowIntercept] request always results in false.
   *
   * When the DOWN was on a view annotation and the slop has been crossed:
   *   1. First MOVE: return false (the decision-MOVE).
   *   2. Subsequent MOVEs: return true.
   *
   * When the DOWN was on the live map (not a view annotation), intercept
   * once the slop has been crossed.
   */
  fun shouldInterceptMove(crossedSlop: Boolean): Boolean {
    // Checked first, so while disallowed the decision-MOVE is not consumed and stays pending.
    if (disallowIntercept) {
      return false
    }

    // On the map, every MOVE past slop is intercepted; no decision-MOVE applies.
    if (!downOnViewAnnotation) {
      return crossedSlop
    }

    // Below slop the flag stays untouched, so the decision-MOVE is the first MOVE past slop.
    if (!crossedSlop) {
      return false
    }

    // Only this step sets the flag; only onDown clears it.
    if (!decisionMoveDispatched) {
      decisionMoveDispatched = true
      return false
    }
    return true
  }

  /**
   * Performs the hit test to determine if the current [event]'s coordinates
   * fall over a hosted [ViewAnnotation].
   */
  private fun isDownOnViewAnnotation(event: MotionEvent): Boolean {
    // Without an initialized manager, the DOWN counts as on the map.
    if (!mapView.isViewAnnotationManagerInitialized) return false
    return (mapView.viewAnnotationManager as ViewAnnotationManagerImpl)
      .viewAnnotationViewAt(event.x, event.y) != null
  }
}
