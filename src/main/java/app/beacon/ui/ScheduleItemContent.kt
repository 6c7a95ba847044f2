package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.Recruitment

/**
 * Item content for the schedule list: shows the recruitment at the given index as a [RecRow],
 * labelled with [myLabel], with a click action remembered per [nav] and recruitment.
 */
class ScheduleItemContent(
    private val items: List<Recruitment>,
    private val r: RecruitModel,
    private val f: FriendsModel,
    private val nav: Nav,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Index must lie within items, or this throws.
        val it = items[i]
        val r = r
        val f = f
        val canJoin = myLabel(it)
        // Keyed on nav and the recruitment, so recompositions reuse one action until either
        // changes.
        val onTap = remember(nav, it) { ScheduleDetailAction(nav, it) }

        RecRow(r, f, it, canJoin, onTap)
    }
}
