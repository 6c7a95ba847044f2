package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsGroupChatScreens {
  internal val `lambda$-687745206`: @Composable () -> Unit = {
    IconTile(BeaconIcons.addFriend)
  }

  /**
   * This is identical to the next lambda but is a separate instance. Its RowScope receiver lets it
   * fill row content slots.
   */
  internal val `lambda$219832869`: @Composable RowScope.() -> Unit = {
    Text("戻る")
  }

  internal val `lambda$170256032`: @Composable RowScope.() -> Unit = {
    Text("戻る")
  }

  internal val `lambda$-1865555739`: @Composable () -> Unit = {
    Text("抜けますか？")
  }
}
