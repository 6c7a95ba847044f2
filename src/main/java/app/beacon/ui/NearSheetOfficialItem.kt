package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.beacon.FriendsModel
import app.beacon.core.api.models.OfficialEvent

class NearSheetOfficialItem(
  private val items: List<OfficialEvent>,
  private val friendsModel: FriendsModel,
  private val nav: Nav,
) {
  @Composable
  fun invoke(scope: LazyItemScope, i: Int) {
    val ev = items[i]
    // Remembered per nav and event, so onClick stays the same object until either changes.
    val openOfficial = remember(nav, ev) { NearSheetEventClick(nav, ev) }
    OfficialRow(friendsModel, ev, onClick = openOfficial)
  }
}
