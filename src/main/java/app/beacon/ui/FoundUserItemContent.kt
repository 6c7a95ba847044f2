package app.beacon.ui

import androidx.compose.runtime.Composable

import app.beacon.FriendsModel
import app.beacon.core.api.models.FoundUser

/** One row of the handle search results. */
@Composable
internal fun FoundUserItemContent(u: FoundUser, model: FriendsModel, nav: Nav) {
    // The whole row lives in FoundUserRow.
    FoundUserRow(model, nav, u)
}
