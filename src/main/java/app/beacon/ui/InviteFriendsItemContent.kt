package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.api.models.Friend
import app.beacon.core.api.models.Recruitment

/**
 * Draws the friend row at a given index of items, with a leading part and the invite button.
 */
class InviteFriendsItemContent(
    private val items: List<Friend>,
    private val friendsModel: FriendsModel,
    private val model: RecruitModel,
    private val recruitment: Recruitment,
    private val nav: Nav
): Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Dirty flags: mark the scope and index as changed or unchanged unless the caller already did
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skipped only when dirty & 0x93 equals 0x92: scope unchanged (2), index unchanged (16),
        // bit 7 set and force bit 0 clear. For example, changed = 0x80 with both unchanged gives
        // 0x92 and skips.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // An index outside items throws IndexOutOfBoundsException.
            val friend = items[index]
            composer.startReplaceGroup(1250687001)
            sourceInformation(composer,
                "CN(u)*930@39110L116,932@39228L122,930@39070L280:RecruitScreens.kt#hin5dd")
            // Key 306887254 matches the trace key used inside InviteFriendsTrailing.
            ListRow(friend.displayName, 64.dp, 0L, null,
                rememberComposableLambda(157023455, true,
                    InviteFriendsLeading(friend, friendsModel), composer, 54),
                rememberComposableLambda(306887254, true,
                    InviteFriendsTrailing(model, recruitment, friend, nav), composer, 54),
                composer, 221232, 12)
            // Must pair with startReplaceGroup above before returning.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
    
}
