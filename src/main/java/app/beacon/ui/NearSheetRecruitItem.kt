package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.Recruitment

class NearSheetRecruitItem(
  private val items: List<Recruitment>,
  private val recruitModel: RecruitModel,
  private val friendsModel: FriendsModel,
  private val nav: Nav,
) {
  @Composable
  fun invoke(scope: LazyItemScope, i: Int) {
    val rec = items[i]
    // Keyed on nav and rec, so onClick keeps its identity across recompositions until either one
    // changes.
    val openRec = remember(nav, rec) { NearSheetDetailClick(nav, rec) }
    RecRow(recruitModel, friendsModel, rec, onClick = openRec)
  }
}
