/*
 * Click action that replaces model.draft with a copy whose userIds pass through toggle with this
 * friend's id.
 */
package app.beacon.ui

import app.beacon.RecruitModel
import app.beacon.core.api.models.Friend

internal class ToggleUserAction(private val model: RecruitModel, private val friend: Friend): () -> Unit {
    override fun invoke() {
        model.draft = model.draft.copy(userIds = model.draft.userIds.toggle(friend.id))
    }
}
