package app.beacon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.Recruitment
import app.beacon.ui.theme.BeaconColors
import app.beacon.ui.theme.Space

// Bottom sheet content of the recruitment detail menu: the post heading and its actions.
@Composable
fun detailMenuSheetContent(
  host: String, close: () -> Unit, nav: Nav, r: Recruitment,
  model: FriendsModel, recruit: RecruitModel, colors: BeaconColors, modalScope: ColumnScope,
) {
  androidx.compose.foundation.layout.Column(
    modifier = Modifier
      .padding(horizontal = Space.s6)
      .padding(bottom = Space.s8)
      .navigationBarsPadding(),
  ) {

    androidx.compose.foundation.layout.Column(
      modifier = Modifier.padding(top = Space.s2, bottom = 12.dp),
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      Muted("${host}の募集")
      // When there is no payload, the heading shows only the host label.
      recruit.payload(r)?.let {
        Text(
          it.title,
          style = MaterialTheme.typography.titleMedium,
          color = colors.ink,
        )
      }
    }
    // The host string only labels the rows; navigation and muting always use r.host.id.
    MenuRow(BeaconIcons.account, "${host}のプロフィール",
      onClick = { detailMenuClose(close) { nav.go(Screen.Profile(r.host.id)) } }
    )
    MenuRow(BeaconIcons.bellOff, "${host}の募集の通知を停止",
      onClick = { detailMenuClose(close) { model.mute(r.host.id, true) } }
    )
    Divider(modifier = Modifier.padding(vertical = Space.s2))
    // The report action is offered only when the post has a payload, the same check that gates the
    // title, so a payload-less post can still be muted or opened by host but not reported.
    if (recruit.payload(r) != null) {
      MenuRow(BeaconIcons.flag, "この募集を通報", danger = true,
        onClick = { detailMenuClose(close) { nav.go(Screen.ReportPost(r.id)) } }
      )
    }
  }
}
