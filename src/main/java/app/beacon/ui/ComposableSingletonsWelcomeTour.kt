/*
 * Defines composable lambdas for a welcome tour pager: one renders a TourCard for each page, and
 * two draw artwork inside a BoxScope. Each artwork reads the theme colors once and paints roads
 * and a route on a full-size Canvas. It then stacks positioned badges over the canvas with
 * Modifier.at; later children draw on top.
 */
package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import app.beacon.ui.theme.Beacon

/**
 * The Int is the pager's page index, passed straight to TourCard.
 */
internal val tourCard: @Composable PagerScope.(Int) -> Unit = { page ->
    TourCard(page)
}

internal val meetingArt: @Composable BoxScope.() -> Unit = {
    val colors = Beacon.colors
    Canvas(Modifier.fillMaxSize()) {
        roads(colors.mapRoad, listOf(Triple(-10f to 140f, 310f to 90f, 16), Triple(110f to -10f, 170f to 210f, 10)))
        // Set inside the Canvas because toPx needs the draw scope's density; the 2 dp dashes with
        // round caps read as dots.
        val dasher = Stroke(3.dp.toPx(), cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 6.dp.toPx())))
        drawPath(curve(40f to 60f, 90f to 110f, 150f to 112f), colors.primary, style = dasher)
        // Both curves end at 150, 112, which is 136 + 14 and 98 + 14, the centre of the 28 dp dot,
        // so the paths meet there.
        drawPath(curve(262f to 170f, 220f to 130f, 150f to 112f), colors.primary, style = dasher)
    }
    Box(Modifier.at(136, 98).size(28.dp).clip(CircleShape).background(colors.primary))
    Initial("悠", 40, Modifier.at(22, 38))
    Initial("美", 40, Modifier.at(244, 148))
}

internal val stationRideArt: @Composable BoxScope.() -> Unit = {
    val colors = Beacon.colors
    Canvas(Modifier.fillMaxSize()) {
        roads(colors.mapRoad, listOf(Triple(-10f to 60f, 310f to 40f, 10), Triple(60f to -10f, 90f to 210f, 8)))
        val path = Path().apply {
            moveTo(40.dp.toPx(), 160.dp.toPx())
            // The route runs from 40, 160 to 260, 70, the centres of the 32-size station and pin
            // badges (24 + 16, 144 + 16 and 246 + 16, 54 + 16).
            cubicTo(110.dp.toPx(), 150.dp.toPx(), 150.dp.toPx(), 100.dp.toPx(), 260.dp.toPx(), 70.dp.toPx())
        }
        // Drawn after the roads so the route stays on top of them.
        drawPath(path, colors.ride, style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round))
    }
    Initial("駅", size = 32, modifier = Modifier.at(24, 144), ink = colors.ink, fill = colors.ground)
    IconDot(BeaconIcons.pin, 32, Modifier.at(246, 54), colors.ink, colors.ground)
    IconDot(BeaconIcons.car, size = 44, modifier = Modifier.at(124, 100), ink = colors.ride, fill = colors.ground)
    Chip("乗ってく？", Modifier.at(150, 152), colors.rideContainer, colors.rideInk)
}
