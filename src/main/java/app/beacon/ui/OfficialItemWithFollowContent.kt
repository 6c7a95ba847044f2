/*
 * Lazy-list item content that draws the official at index i as a FoundRow, like the plain official
 * row. It also passes a follow button as FoundRow's trailing content lambda.
 */
package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.beacon.FriendsModel
import app.beacon.core.api.models.Official
import app.beacon.ui.theme.BeaconColors

internal class OfficialItemWithFollowContent(private val items: List<Any?>, private val model: FriendsModel, private val nav: Nav, private val colors: BeaconColors) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    // i must be within the bounds of items, and the item there must be an Official. Otherwise the
    // cast or the lookup throws.
    val o: Official = items[i] as Official
      // The trailing lambda builds an OfficialFollowButton on each call. That button remembers its
      // own follow action.
      FoundRow(model, o.id, o.displayName, o.avatar, true, officialSub(o), remember(nav, o) { OfficialCardProfileAction(nav, o) }) { OfficialFollowButton(colors, model, o)() }
      return
  }
}
