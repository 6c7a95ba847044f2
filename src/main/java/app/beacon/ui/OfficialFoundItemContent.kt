/*
 * Lazy-list item content that draws the official at index i as a FoundRow. Tapping the row opens
 * that official's profile.
 */
package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.beacon.FriendsModel
import app.beacon.core.api.models.Official

internal class OfficialFoundItemContent(private val items: List<Any?>, private val model: FriendsModel, private val nav: Nav) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    // i must be within the bounds of items, and the item there must be an Official. Otherwise the
    // cast or the lookup throws.
    val o: Official = items[i] as Official
      // The click callback is remembered per nav and official, so recomposing the same row reuses
      // it.
      FoundRow(model, o.id, o.displayName, o.avatar, true, officialSub(o), remember(nav, o) { OfficialProfileAction(nav, o) })
      return
  }
}
