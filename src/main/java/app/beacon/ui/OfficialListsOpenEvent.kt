/*
 * Click handler that opens the official event screen for one event, keyed by its id.
 */
package app.beacon.ui

import app.beacon.core.api.models.OfficialEvent

internal class OfficialListsOpenEvent(
  private val nav: Nav,
  private val event: OfficialEvent,
) : Function0<Unit> {
  override operator fun invoke() {
    nav.go(Screen.OfficialEvent(event.id))
  }
}
