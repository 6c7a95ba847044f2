package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

import app.beacon.RecruitModel
import app.beacon.core.Payload
import app.beacon.core.api.models.Recruitment

/**
 * Draws the recruitment row at a given index, with a kind tile and the invite trailing part.
 */
class InviteScreenItemContent(
    private val items: List<Recruitment>,
    private val model: RecruitModel,
    private val userId: String,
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
        // bit 7 set and force bit 0 clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // An index outside items throws IndexOutOfBoundsException.
            val recruitment = items[index]
            composer.startReplaceGroup(-1048842905)
            sourceInformation(composer,
                "CN(rec)*900@37961L135,904@38098L166,900@37905L359:RecruitScreens.kt#hin5dd")
            val payload: Payload? = model.payload(recruitment)
            // A null payload and a null title both fall back to the fixed default title.
            val title = payload?.title ?: "\u52df\u96c6"
            // Keys 1510066498 and 1402959993 match the trace keys inside InviteKindTile and
            // InviteTrailing.
            ListRow(title, 64.dp, 0L, null,
                rememberComposableLambda(1510066498, true,
                    InviteKindTile(recruitment), composer, 54),
                rememberComposableLambda(1402959993, true,
                    InviteTrailing(recruitment, model, userId, nav), composer, 54),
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
