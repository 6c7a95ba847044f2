package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.vector.ImageVector

import app.beacon.RecruitModel
import app.beacon.core.api.models.Friend
import app.beacon.core.api.models.Recruitment

/**
 * Trailing slot for one friend row: an invite button whose click action is kept across
 * recompositions.
 */
class InviteFriendsTrailing(
    private val model: RecruitModel,
    private val recruitment: Recruitment,
    private val friend: Friend,
    private val nav: Nav
): Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C933@39294L38,933@39250L82:RecruitScreens.kt#hin5dd")
        // Skipped only when changed & 0x11 equals 16, that is with force bit 0 clear and bit 4
        // set.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(306887254, changed, -1,
                    "app.beacon.ui.InviteFriendsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RecruitScreens.kt:933)")
            }
            val addFriend: ImageVector = BeaconIcons.addFriend
            sourceInformationMarkerStart(composer, -1434090180, "CC(remember):RecruitScreens.kt#9igjgp")
            // A new instance of any of the four captured values invalidates the stored action, so
            // a click never runs with stale data.
            val invalid = composer.changedInstance(model) or composer.changedInstance(recruitment) or
                composer.changedInstance(friend) or composer.changedInstance(nav)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on first composition.
            if (invalid || onClick === Composer.Empty) {
                onClick = InviteFriendsSendAction(model, recruitment, friend, nav)
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            RoundButton(addFriend, "\u8a98\u3046", 2, onClick as () -> Unit, composer, 432)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Even when skipping, the group must still be closed.
        composer.skipToGroupEnd()
    }

}
