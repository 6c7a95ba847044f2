/*
 * Back action that calls nav.back each time it is invoked.
 */
package app.beacon.ui

private class QrScreenBack(
  private val nav: Nav,
) : Function0<Unit> {
  override operator fun invoke() {
    nav.back()
  }
}
