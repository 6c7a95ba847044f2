/*
 * Draws one 64 dp group row with a person icon, the group name and a check mark that shows whether
 * the draft holds the group's id.
 */
package app.beacon.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import app.beacon.Draft
import app.beacon.RecruitModel
import app.beacon.core.api.models.Group

// Row content for the audience sheet's groups, rendered by LazyColumn items().
@Composable
internal fun GroupItemContent(group: Group, draft: Draft, model: RecruitModel) {
        val on = draft.groupIds.contains(group.id)
        // Keying remember on model and group keeps the same click action across recompositions,
        // and the mark changes only when a new draft is passed in.
        ListRow(
            group.name,
            64.dp,
            onClick = remember(model, group) { ToggleGroupAction(model, group) },
            leading = { Icon(Icons.Default.Person, contentDescription = null) },
            trailing = { CheckMark(on) },
        )
}
