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
import app.beacon.core.api.models.Recruitment

/**
 * Trailing slot for one recruitment row: muted start text, then an invite button with a remembered
 * click action.
 */
class InviteTrailing(
    private val recruitment: Recruitment,
    private val model: RecruitModel,
    private val userId: String,
    private val nav: Nav
): Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C905@38120L21,906@38206L40,906@38162L84:RecruitScreens.kt#hin5dd")
        // Skipped only when changed & 0x11 equals 16, with force bit 0 clear and bit 4 set.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(1402959993, changed, -1,
                    "app.beacon.ui.InviteScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RecruitScreens.kt:905)")
            }
            Muted(startText(recruitment), composer, 0)
            val addFriend: ImageVector = BeaconIcons.addFriend
            sourceInformationMarkerStart(composer, -375174175, "CC(remember):RecruitScreens.kt#9igjgp")
            // userId is compared by equality and the others by instance, so an equal new userId
            // string keeps the stored action.
            val invalid = composer.changedInstance(model) or composer.changedInstance(recruitment) or
                composer.changed(userId) or composer.changedInstance(nav)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on first composition.
            if (invalid || onClick === Composer.Empty) {
                onClick = InviteSendAction(model, recruitment, userId, nav)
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
