/*
 * Shows the current value of Shared.banner as a floating card under the status bar. A keyed effect
 * copies each non-null banner into local state and clears the shared value after a timeout. The
 * card stays visible while the shared value is non-null, but draws from the local copy, so it
 * still has content while its exit animation plays. The timer, a tap and an upward swipe all clear
 * the banner with compareAndSet against the instance on screen, so a newer banner that has already
 * replaced it is left alone.
 */
package app.beacon.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.beacon.Shared
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Each banner gets the full four seconds, because a new value restarts the effect and cancels the
 * old delay.
 */
private const val SHOW_MS = 4_000L

/**
 * Floats a foreground message from [Shared.banner] at the top; tapping it
 * passes its open target to [onOpen]. Auto-dismisses and can be swiped away.
 * With reduced motion it appears and disappears without animation.
 */
@Composable
fun InAppBanner(onOpen: (String) -> Unit) {
    val colors = Beacon.colors
    val banner by Shared.banner.collectAsState()
    // Holds the last non-null banner and is never set back to null here, so the exiting card can
    // keep rendering after the shared value clears.
    val active = remember { mutableStateOf(banner) }
    // Vertical drag distance in pixels, reset to 0 for each new banner and after every drag ends.
    val dragY = remember { mutableFloatStateOf(0f) }
    val reduced = rememberReducedMotion()
    // Negative threshold. At a density of 2.0 it is -64px, so the drag must end above -64 to
    // dismiss.
    val swipePx = with(LocalDensity.current) { (-32).dp.toPx() }

    // Keep presenting the latest banner until it dismisses, then clear it.
    LaunchedEffect(banner) {
        // A null value returns early without touching active, which leaves the old message in
        // place while the card animates out.
        val shown = banner ?: return@LaunchedEffect
        active.value = shown
        dragY.floatValue = 0f
        delay(SHOW_MS)
        // Clear only if a newer (different) banner didn't take its place.
        Shared.banner.compareAndSet(shown, null)
    }

    // The lambda offsets by the full height, so the card slides in from just above its resting
    // place.
    val enter = if (reduced) EnterTransition.None else slideInVertically { -it } + fadeIn()
    val exit = if (reduced) ExitTransition.None else slideOutVertically { -it } + fadeOut()

    AnimatedVisibility(visible = banner != null, enter = enter, exit = exit) {
        val shown = active.value ?: return@AnimatedVisibility
        val shape = MaterialTheme.shapes.large
        // Downward deltas still add to dragY even though the offset clamps them to 0. A drag of
        // +50 then -80 leaves dragY at -30, moving the card up only 30px.
        val dragState = rememberDraggableState { delta -> dragY.floatValue += delta }
        Row(
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = Space.S4, vertical = Space.S2)
                .fillMaxWidth()
                .offset { IntOffset(0, dragY.floatValue.coerceAtMost(0f).roundToInt()) }
                .heightIn(min = 64.dp)
                .clip(shape)
                .background(colors.surfaceContainer)
                .border(1.dp, colors.outline, shape)
                .draggable(
                    state = dragState,
                    orientation = Orientation.Vertical,
                    onDragStopped = {
                        // Swipe up far enough to dismiss; otherwise snap back.
                        if (dragY.floatValue < swipePx) Shared.banner.compareAndSet(shown, null)
                        dragY.floatValue = 0f
                    },
                )
                .clickable {
                    // Clear first, then navigate. A null open target makes the tap only dismiss
                    // the banner.
                    Shared.banner.compareAndSet(shown, null)
                    shown.open?.let(onOpen)
                }
                .semantics { liveRegion = LiveRegionMode.Polite }
                .padding(horizontal = Space.S4, vertical = Space.S3),
            horizontalArrangement = Arrangement.spacedBy(Space.S3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(
                icon = if (shown.chat) BeaconIcons.chat else BeaconIcons.bell,
                tinted = true,
            )
            Text(
                shown.text,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
