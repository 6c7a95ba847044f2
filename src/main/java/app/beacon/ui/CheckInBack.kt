/*
 * Wraps a call to nav.back() as a stored no-argument callback.
 */
package app.beacon.ui

internal class CheckInBack(private val nav: Nav) : Function0<Unit> {
  operator override fun invoke() {
    nav.back()
  }
}
