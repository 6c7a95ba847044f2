/*
 * Keeps small composable lambdas as fields of one object, so screens that pass one as a slot or
 * lazy-list item reuse the same instance instead of building a new lambda on each recomposition.
 * The plain () -> Unit fields draw tiles and a mark, while the LazyItemScope fields can only run
 * as lazy list item content.
 */
package app.beacon.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsFriendScreens {
  internal val addFriendTile: @Composable () -> Unit = {
    IconTile(BeaconIcons.addFriend, true)
  }

  internal val dmTile: @Composable () -> Unit = {
    IconTile(BeaconIcons.chat)
  }

  internal val groupChatTile: @Composable () -> Unit = {
    IconTile(BeaconIcons.group)
  }

  // Bottom spacer for the list.
  internal val listBottomSpace: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.height(120.dp))
  }

  internal val suggestionsLabel: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("おすすめ")
  }

  internal val groupsTile: @Composable () -> Unit = {
    IconTile(BeaconIcons.group)
  }

  /**
   * A null contentDescription means accessibility services do not announce this check icon.
   */
  internal val followingMark: @Composable () -> Unit = {
    Icon(
      imageVector = BeaconIcons.check,
      contentDescription = null,
      modifier = Modifier.size(16.dp)
    )
  }
}
