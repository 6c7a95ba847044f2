/*
 * Click callback that navigates to the Detail screen for the captured recruitment's id.
 */
package app.beacon.ui

import app.beacon.core.api.models.Recruitment

class NearSheetDetailClick(
    private val nav: Nav,
    private val recruitment: Recruitment
): Function0<Unit> {
    override fun invoke() {
        nav.go(Screen.Detail(recruitment.id))
    }
}
