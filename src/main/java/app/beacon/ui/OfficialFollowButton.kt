/*
 * Composable that draws a small button with a plus icon, labelled フォロー, in the official color
 * pair. Tapping it follows the official through the friends model.
 */
package app.beacon.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.beacon.FriendsModel
import app.beacon.core.api.models.Official
import app.beacon.ui.theme.BeaconColors

internal class OfficialFollowButton(private val colors: BeaconColors, private val model: FriendsModel, private val official: Official) {
  @Composable
  operator fun invoke() {
    // remember is keyed on model and official. The same FollowOfficialAction instance therefore
    // survives recompositions and is rebuilt only when either key changes.
    SmallButton(BeaconIcons.plus, "フォロー", colors.official, colors.onOfficial, remember(model, official) { FollowOfficialAction(model, official) })
      return
  }
}
