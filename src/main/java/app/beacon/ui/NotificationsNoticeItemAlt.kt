/*
 * Draws the notification at a given index as a NoticeRow, handing it the models and navigation
 * captured at construction.
 */
package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.Notification

class NotificationsNoticeItemAlt(
  private val items: List<Notification>,
  private val recruitModel: RecruitModel,
  private val friendsModel: FriendsModel,
  private val nav: Nav,
) {
  @Composable
  fun invoke(scope: LazyItemScope, i: Int) {
    // An index outside the captured list throws IndexOutOfBoundsException.
    NoticeRow(recruitModel, friendsModel, nav, items[i])
  }
}
