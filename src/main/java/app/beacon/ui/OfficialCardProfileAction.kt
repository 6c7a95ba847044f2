/*
 * Holds a callback that navigates to the profile screen for the captured official's id.
 */
package app.beacon.ui

import app.beacon.core.api.models.Official

internal class OfficialCardProfileAction(private val nav: Nav, private val official: Official) : Function0<Unit> {
  operator override fun invoke() {
    nav.go(Screen.Profile(official.id))
  }
}
