package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.beacon.FriendsModel
import app.beacon.core.api.models.FoundUser

private class FoundUserItemContent(
    private val items: List<FoundUser>,
    private val model: FriendsModel,
    private val nav: Nav,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The whole row lives in FoundUserRow; index must fall within items.
        FoundUserRow(model, nav, items[index])
    }
}
