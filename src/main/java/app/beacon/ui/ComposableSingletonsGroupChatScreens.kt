/*
 * Holds reusable composable lambdas for the group chat screens; the two RowScope back labels show
 * the same text and can fill Row-scoped slots such as button content.
 */
package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsGroupChatScreens {
  internal val addFriendTile: @Composable () -> Unit = {
    IconTile(BeaconIcons.addFriend)
  }

  internal val backText: @Composable RowScope.() -> Unit = {
    Text("戻る")
  }

  internal val secondBackText: @Composable RowScope.() -> Unit = {
    Text("戻る")
  }

  internal val leaveQuestion: @Composable () -> Unit = {
    Text("抜けますか？")
  }
}
