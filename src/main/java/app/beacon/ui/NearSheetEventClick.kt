/*
 * Click callback that navigates to the OfficialEvent screen for the captured event's id.
 */
package app.beacon.ui

import app.beacon.core.api.models.OfficialEvent

class NearSheetEventClick(
    private val nav: Nav,
    private val event: OfficialEvent
): Function0<Unit> {
    override fun invoke() {
        nav.go(Screen.OfficialEvent(event.id))
    }
}
