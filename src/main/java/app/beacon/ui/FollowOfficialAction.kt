/*
 * Holds a no-argument callback that asks the friends model to follow the captured official,
 * passing its id and the flag true.
 */
package app.beacon.ui

import app.beacon.FriendsModel
import app.beacon.core.api.models.Official

// 公式カードの「フォロー」
internal class FollowOfficialAction(private val model: FriendsModel, private val official: Official) : Function0<Unit> {
  operator override fun invoke() {
    model.follow(official.id, true)
  }
}
