package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.BeaconFonts

// Lists friends who are neither host nor participant of the opened recruitment.
@Composable
fun InviteFriendsScreen(model: RecruitModel, friendsModel: FriendsModel, nav: Nav, recId: String) {
  val c = Beacon.colors
  // Renders nothing while the loaded detail is missing or belongs to another recruitment, so a
  // stale detail is never shown under this id.
  val r = model.detail?.takeIf { it.id == recId } ?: return
  // The host is added to the set so the host is never offered as a candidate. A null participant
  // list counts as empty.
  val participantIds = (r.participants ?: emptyList()).map { it.id }.toSet() + r.host.id
  Column(
    Modifier.fillMaxSize().background(c.surface).systemBarsPadding(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    TopBar("誘う", nav::back)
    LazyColumn(Modifier.weight(1f)) {
      val candidates = friendsModel.friends.filter { it.id !in participantIds }
      // Rows are keyed by friend id so each row keeps its identity when the candidate list
      // changes.
      items(candidates.size, key = { candidates[it].id }) { i ->
        val f = candidates[i]
        Row(
          Modifier.fillMaxWidth().padding(vertical = 8.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.SpaceBetween,
        ) {
          Text(f.login, color = c.onSurface, style = BeaconFonts.labelLg)
          BeaconButton(
            label = "送信",
            onClick = { model.invite(r.id, f.id) { friendsModel.refresh() } },
            variant = BtnVariant.Primary,
            size = BtnSize.Sm,
          )
        }
      }
    }
    ErrorLine(model.error)
  }
}
