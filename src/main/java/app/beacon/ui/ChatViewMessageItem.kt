package app.beacon.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.beacon.LiveRoom
import app.beacon.core.ChatImage
import app.beacon.core.ChatMessage
import app.beacon.core.api.models.UserSummary
import app.beacon.ui.theme.Space

/**
 * Renders one chat row: an avatar column, then a bubble or a poll card. The message comes from
 * items and the previous sender from shown. Both use the same index, so shown must cover index -
 * 1.
 */
class ChatViewMessageItem(
    private val items: List<ChatMessage>,
    private val shown: List<ChatMessage>,
    private val people: List<UserSummary>,
    private val avatar: (UserSummary) -> ImageBitmap,
    private val nav: Nav,
    private val roomId: String,
    private val history: List<ChatMessage>,
    private val me: String,
    private val room: LiveRoom,
    private val maxBubble: Dp,
    private val viewingState: MutableState<ChatImage?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // This tracks scope and index changes the same way as ChatViewUserItem: 0x4 or 0x2 for
        // scope, 0x20 or 0x10 for index.
        if ((changed and 0x6) == 0) {
            dirty = dirty or
                    if (composer.changed(scope)) {
                        0x4
                    } else {
                        0x2
                    }
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or
                    if (composer.changed(index)) {
                        0x20
                    } else {
                        0x10
                    }
        }
        // The body is skipped only when both inputs are reported unchanged with 0x80 set and bit 0
        // clear.
        if (composer.shouldExecute(
                (dirty and 0x93) != 0x92,
                dirty and 0x1,
            )) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -0x1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            val message = items.get(index)
            composer.startReplaceGroup(1691038979)
            sourceInformation(
                composer,
                "CN(i,m)*304@12609L1904:ChatScreens.kt#hin5dd",
            )
            // A name and avatar are shown only when the sender changes
            val withName =
                index == 0 ||
                        shown[index - 0x1].from != message.from
            // This is null when the sender is not in people. Then neither an avatar nor a name is
            // shown.
            val rawUser = people.find { person ->
                person.id == message.from
            }
            // Own messages, and rooms of two or fewer people, get no avatar column at all.
            val userIcon =
                if (message.mine ||
                    people.size <= 0x2
                ) {
                    null
                } else {
                    rawUser
                }
            // The first row has no top gap, a new sender gets S3, and a continued run from the
            // same sender gets S1.
            val topGap =
                if (index == 0) {
                    0.dp
                } else if (withName) {
                    Space.s3
                } else {
                    Space.s1
                }
            Row(
                modifier = Modifier.padding(
                    top = topGap,
                ),
                verticalAlignment = Alignment.Top,
                composer = composer,
                changed = 0x0,
            ) {
                sourceInformationMarkerStart(
                    composer,
                    -1194881463,
                    "C:ChatScreens.kt#hin5dd",
                )
                // In a continued run, a spacer of avatar width keeps the bubbles aligned under the
                // first message's avatar.
                if (userIcon != null) {
                    composer.startReplaceGroup(-1194907535)
                    sourceInformation(composer, "311@12972L32")
                    if (withName) {
                        composer.startReplaceGroup(-1194873931)
                        sourceInformation(composer, "307@12763L50")
                        Avatar(
                            name = userIcon.displayName,
                            bitmap = avatar(userIcon),
                            size = AVATAR,
                            composer = composer,
                            changed = 0x180,
                        )
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(-1194755511)
                        sourceInformation(composer, "309@12883L30")
                        Spacer(
                            modifier = Modifier.Companion.width(
                                width = AVATAR,
                            ),
                            composer = composer,
                            changed = 0x6,
                        )
                        composer.endReplaceGroup()
                    }
                    Spacer(
                        modifier = Modifier.Companion.width(
                            width = Space.s2,
                        ),
                        composer = composer,
                        changed = 0x0,
                    )
                    composer.endReplaceGroup()
                } else {
                    // An empty group stands in for the avatar column, so both branches still open
                    // a group.
                    composer.startReplaceGroup(-1194578873)
                    composer.endReplaceGroup()
                }
                // The name is shown only above the first message of a run, and only when an avatar
                // column exists.
                val fromName =
                    if (userIcon ==
                        null ||
                        !withName
                    ) {
                        null
                    } else {
                        userIcon.displayName
                    }
                // Reporting is offered only for other people's messages that carry an id.
                val onReport =
                    if (message.mine ||
                        message.mid ==
                        null
                    ) {
                        composer.startReplaceGroup(-1193930229)
                        composer.endReplaceGroup()
                        null
                    } else {
                        composer.startReplaceGroup(-1194439683)
                        sourceInformation(composer, "315@13184L466")
                        sourceInformationMarkerStart(
                            composer,
                            1485491245,
                            "CC(remember):ChatScreens.kt#9igjgp",
                        )
                        // This uses plain or, not ||, so every changed call runs each time and
                        // none of their stored values are skipped. The action is rebuilt when any
                        // input differs.
                        val invalid = composer.changedInstance(nav) or
                                composer.changed(roomId) or
                                composer.changedInstance(message) or
                                composer.changedInstance(people)
                        var remembered = composer.rememberedValue()
                        if (invalid || remembered === Composer.Companion.Empty) {
                            val value = ReportMessagesAction(nav, roomId, message, people)
                            composer.updateRememberedValue(value)
                            remembered = value
                        }
                        val action = remembered as () -> Unit
                        sourceInformationMarkerEnd(composer)
                        composer.endReplaceGroup()
                        action
                    }
                val extra = message.extra
                val poll = extra?.poll
                // A poll replaces the bubble entirely; messages without a poll render as an
                // ordinary bubble.
                if (poll ==
                    null
                ) {
                    composer.startReplaceGroup(-1193628320)
                    sourceInformation(
                        composer,
                        "342@14389L76,333@14002L463",
                    )
                    // weight(1f) gives the bubble whatever width the avatar column leaves in the
                    // row.
                    val modifier =
                        Modifier.Companion.weight(
                            1.0f,
                        )
                    sourceInformationMarkerStart(
                        composer,
                        1485529415,
                        "CC(remember):ChatScreens.kt#9igjgp",
                    )
                    // The zoom handler has no keys, so it is created once for this slot and reused
                    // afterwards.
                    var remembered = composer.rememberedValue()
                    if (remembered === Composer.Companion.Empty) {
                        val value = ChatImageViewer(viewingState)
                        composer.updateRememberedValue(value)
                        remembered = value
                    }
                    val onZoom = remembered as (ChatImage) -> Unit
                    sourceInformationMarkerEnd(composer)
                    Bubble(
                        message = message,
                        fromName = fromName,
                        maxWidth = maxBubble,
                        modifier = modifier,
                        onReport = onReport,
                        roomId = roomId,
                        onZoom = onZoom,
                        composer = composer,
                        changed = 0x180000,
                    )
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(-1193777213)
                    sourceInformation(
                        composer,
                        "331@13864L76",
                    )
                    // The poll card takes the remaining row width, the same as the bubble.
                    val modifier = Modifier.Companion.weight(
                        1.0f,
                    )
                    PollCard(
                        message = message,
                        poll = poll,
                        history = history,
                        me = me,
                        room = room,
                        maxWidth = maxBubble,
                        modifier = modifier,
                        onReport = onReport,
                        composer = composer,
                        changed = LiveRoom.`$stable` shl 12,
                    )
                    composer.endReplaceGroup()
                }
                sourceInformationMarkerEnd(composer)
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // The inputs were unchanged, so the previous output of this row is kept as is.
            composer.skipToGroupEnd()
        }
    }
}
