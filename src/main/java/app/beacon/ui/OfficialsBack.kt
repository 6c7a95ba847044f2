/*
 * Wraps a call to nav.back() as a stored no-argument callback.
 */
package app.beacon.ui

// ── 公式案内 ────────────────────────────────
internal class OfficialsBack(private val nav: Nav) : Function0<Unit> {
  operator override fun invoke() {
    nav.back()
  }
}
