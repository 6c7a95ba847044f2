package app.beacon.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.beacon.FriendsModel
import app.beacon.core.api.models.OfficialEvent

/** One official event row of the near sheet; a tap opens the event. */
@Composable
fun OfficialEventItem(ev: OfficialEvent, friendsModel: FriendsModel, nav: Nav) {
  // Remembered per nav and event, so onClick stays the same object until either changes.
  val openOfficial = remember(nav, ev) { NearSheetEventClick(nav, ev) }
  OfficialRow(friendsModel, ev, onClick = openOfficial)
}
