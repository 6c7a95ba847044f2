/*
 * Click handler that opens the official event screen for the event an announcement points to.
 */
package app.beacon.ui

import app.beacon.core.api.models.Announcement

internal class OfficialListsOpenAnnouncement(
  private val nav: Nav,
  private val announcement: Announcement,
) : Function0<Unit> {
  override operator fun invoke() {
    // The screen is keyed by the announcement's eventId field.
    nav.go(Screen.OfficialEvent(announcement.eventId))
  }
}
