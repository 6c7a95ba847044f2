package app.beacon.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

import app.beacon.core.api.models.Recruitment

/**
 * Leading tile for a recruitment row; only its kind is read.
 */
class InviteKindTile(private val recruitment: Recruitment) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C901@37983L95:RecruitScreens.kt#hin5dd")
        // Skipped only when changed & 3 equals 2, with force bit 0 clear and bit 1 set.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(1510066498, changed, -1,
                    "app.beacon.ui.InviteScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RecruitScreens.kt:901)")
            }
            // True only for OFFER_RIDE; every other kind passes false.
            KindTile(recruitment.kind == Recruitment.Kind.OFFER_RIDE, 0.dp, composer, 0, 2)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
    
}
