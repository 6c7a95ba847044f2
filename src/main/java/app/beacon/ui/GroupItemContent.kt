package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import app.beacon.Draft
import app.beacon.RecruitModel
import app.beacon.core.api.models.Group

class GroupItemContent(private val items: List<Any?>, private val draft: Draft, private val model: RecruitModel): @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item at this index must be a Group, or the cast throws.
        val group = items.get(index) as Group
        // Reads the draft given when this was built, not model.draft, so the mark follows that
        // snapshot.
        val on = draft.groupIds.contains(group.id)
        // The click action is remembered per model and group, so a new one is built only when
        // either changes.
        ListRow(
            group.name,
            64.dp,
            onClick = remember(model, group) { ToggleGroupAction(model, group) },
            leading = { Icon(Icons.Default.Person, contentDescription = null) },
            trailing = GroupCheckMark(on),
        )
    }
}
