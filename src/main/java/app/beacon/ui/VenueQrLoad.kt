/*
 * Holds a suspend callback that, when invoked with a coroutine scope, asks the friends model to
 * load the venue for the captured id.
 */
package app.beacon.ui

import app.beacon.FriendsModel
import kotlinx.coroutines.CoroutineScope

// 画面に来た時に会場を読み込む
internal class VenueQrLoad(private val model: FriendsModel, private val id: String) : suspend (CoroutineScope) -> Unit {
  operator override suspend fun invoke(scope: CoroutineScope) {
    model.loadVenue(id)
  }
}
