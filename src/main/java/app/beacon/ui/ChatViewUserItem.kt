package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.ImageBitmap
import app.beacon.core.api.models.UserSummary

class ChatViewUserItem(
    private val items: List<Pair<UserSummary, String?>>,
    private val mine: UserSummary?,
    private val avatar: (UserSummary) -> ImageBitmap,
    private val mapState: MutableState<Boolean>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The 0x6 bits record whether scope changed (0x4) or not (0x2). They are computed here
        // only when the caller left them unset.
        if ((changed and 0x6) == 0) {
            dirty = dirty or
                    if (composer.changed(scope)) {
                        0x4
                    } else {
                        0x2
                    }
        }
        // The 0x30 bits do the same for index: 0x20 changed, 0x10 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or
                    if (composer.changed(index)) {
                        0x20
                    } else {
                        0x10
                    }
        }
        // The body runs unless both inputs are unchanged with 0x80 set and bit 0 clear. Otherwise
        // the previous output is kept.
        if (composer.shouldExecute(
                (dirty and 0x93) != 0x92,
                dirty and 0x1,
            )) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -0x1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val entry = items.get(index)
            composer.startReplaceGroup(1356797658)
            sourceInformation(
                composer,
                "C*349@14671L14,349@14628L57:ChatScreens.kt#hin5dd",
            )
            val user = entry.first
            // isSelf is true only when this user's id equals the id of mine.
            val selfFlag = when (user.id) {
                mine?.id -> 0x1
                else -> 0x0
            }
            val avatarData = avatar(user)
            sourceInformationMarkerStart(
                composer,
                -1341704322,
                "CC(remember):ChatScreens.kt#9igjgp",
            )
            // The map action has no keys, so it is built once for this slot and reused on every
            // recomposition.
            var remembered = composer.rememberedValue()
            if (remembered === Composer.Companion.Empty) {
                val value = MapToggleAction(mapState)
                composer.updateRememberedValue(value)
                remembered = value
            }
            sourceInformationMarkerEnd(composer)
            LiveBubble(
                user = user,
                isSelf = selfFlag != 0,
                avatarBitmap = avatarData,
                openMap = remembered as () -> Unit,
                composer = composer,
                changed = 0xc00,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
