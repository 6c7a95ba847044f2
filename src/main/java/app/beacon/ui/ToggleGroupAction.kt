/*
 * Click action that replaces model.draft with a copy whose groupIds pass through toggle with this
 * group's id.
 */
package app.beacon.ui

import app.beacon.RecruitModel
import app.beacon.core.api.models.Group

internal class ToggleGroupAction(private val model: RecruitModel, private val group: Group): () -> Unit {
    override fun invoke() {
        model.draft = model.draft.copy(groupIds = model.draft.groupIds.toggle(group.id))
    }
}
