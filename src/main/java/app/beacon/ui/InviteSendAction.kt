/*
 * Asks RecruitModel to invite userId to the captured recruitment, handing it an InviteNavBack
 * built on the same Nav.
 */
package app.beacon.ui

import app.beacon.RecruitModel
import app.beacon.core.api.models.Recruitment

class InviteSendAction(
    private val model: RecruitModel,
    private val recruitment: Recruitment,
    private val userId: String,
    private val nav: Nav
): Function0<Unit> {
    override fun invoke() {
        model.invite(recruitment, userId, InviteNavBack(nav))
    }
}
