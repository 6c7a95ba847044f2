/*
 * Click action that asks the model to invite one friend to a recruitment, handing it back
 * navigation as a callback.
 */
package app.beacon.ui

import app.beacon.RecruitModel
import app.beacon.core.api.models.Friend
import app.beacon.core.api.models.Recruitment

internal class InviteAction(
    private val model: RecruitModel,
    private val recruitment: Recruitment,
    private val friend: Friend,
    private val nav: Nav
): () -> Unit {

    override fun invoke() {
        model.invite(recruitment, friend.id, NavBackAction(nav))
    }
}
