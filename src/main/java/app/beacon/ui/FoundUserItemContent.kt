/*
 * Adapts the (user, model, nav) parameter order to the (model, nav, user) order of FoundUserRow
 * and adds no UI of its own.
 */
package app.beacon.ui

import androidx.compose.runtime.Composable

import app.beacon.FriendsModel
import app.beacon.core.api.models.FoundUser

@Composable
internal fun FoundUserItemContent(
    user: FoundUser,
    model: FriendsModel,
    nav: Nav,
) {
    // The whole row lives in FoundUserRow.
    FoundUserRow(model, nav, user)
}
