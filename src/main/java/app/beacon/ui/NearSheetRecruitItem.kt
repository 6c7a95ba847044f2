package app.beacon.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.Recruitment

/** One recruitment row of the near sheet; a tap opens its detail. */
@Composable
fun RecruitItem(rec: Recruitment, recruitModel: RecruitModel, friendsModel: FriendsModel, nav: Nav) {
    // Keyed on nav and rec, so onClick keeps its identity across recompositions until either one
    // changes.
    val openRec = remember(nav, rec) { NearSheetDetailClick(nav, rec) }
    RecRow(recruitModel, friendsModel, rec, onClick = openRec)
}
