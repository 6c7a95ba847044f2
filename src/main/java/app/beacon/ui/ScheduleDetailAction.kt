/*
 * A no-argument callback that navigates to the detail screen for the captured recruitment's id.
 */
package app.beacon.ui

import app.beacon.core.api.models.Recruitment

internal class ScheduleDetailAction(
  private val nav: Nav,
  private val rec: Recruitment,
) : () -> Unit {
  override fun invoke() {
    nav.go(Screen.Detail(rec.id))
  }
}
