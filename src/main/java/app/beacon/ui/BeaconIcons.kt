/*
 * Defines a fixed set of 24x24 outline icons as Compose ImageVector values, each assembled from
 * SVG path strings. Every property of BeaconIcons passes a name and an array of path strings to
 * icon, which parses each string with addPathNodes into its own stroked path. The circle and rect
 * helpers build arc-based path data, so round and rounded-rectangle shapes can sit in the same
 * array as hand-written paths. All icons are created together when the object is first accessed
 * and are shared afterwards. Stroke width is 2 viewport units unless an icon passes its own.
 */
package app.beacon.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * The Beacon icon set: outline glyphs built from SVG path data,
 * stroked with round caps and joins.
 */
object BeaconIcons {
    /**
     * Coordinates are viewport units on the 24x24 grid, and lowercase commands are relative. So
     * "M15 6l-6 6 6 6" goes from (15,6) to (9,12) and back out to (15,18), a left-pointing
     * chevron.
     */
    val back = icon("back", arrayOf("M15 6l-6 6 6 6"))
    val next = icon("next", arrayOf("M5 12h14M13 6l6 6-6 6"))
    val check = icon("check", arrayOf("M5 12l5 5 9-10"), 2.5f)
    /**
     * circle(8f, 12f, 4f) yields "M4.0 12.0a4.0 4.0 0 1 0 8.0 0a4.0 4.0 0 1 0 -8.0 0". It starts
     * at the left edge (cx - r) and closes the ring with two half-circle arcs, because a single
     * arc whose end equals its start draws nothing in SVG.
     */
    val key = icon("key", arrayOf(circle(8f, 12f, 4f), "M12 12h9M18 12v3M21 12v2"))
    val login = icon("login", arrayOf("M10 17l5-5-5-5", "M15 12H3", "M14 4h5a1 1 0 0 1 1 1v14a1 1 0 0 1-1 1h-5"))
    val passkey = icon("passkey", arrayOf("M12 3a5 5 0 0 0-5 5v3M17 11V8", "M9 21c0-4 0-7 3-7s3 3 3 7", "M6 17c0-3 1-6 6-6s6 3 6 6"))
    /**
     * rect(4f, 11f, 16f, 10f, 3f) starts at (7, 11) and runs a top edge of 16 - 2*3 = 10 units. It
     * turns each corner with a radius-3 arc, draws sides of 10 - 6 = 4 units, and closes back at
     * (7, 11). Edge lengths stay non-negative only while r is at most half of w and of h.
     */
    val lock = icon("lock", arrayOf("M7 11V8a5 5 0 0 1 10 0v3", "M12 14v3", rect(4f, 11f, 16f, 10f, 3f)))
    val copy = icon("copy", arrayOf(rect(8f, 8f, 12f, 12f, 2f), "M16 8V5a1 1 0 0 0-1-1H5a1 1 0 0 0-1 1v10a1 1 0 0 0 1 1h3"))
    val save = icon("save", arrayOf("M12 3v12M8 11l4 4 4-4", "M5 19h14"))
    /**
     * "v.5" is a half-unit segment that the round caps render as a dot below the upright stroke.
     */
    val warning = icon("warning", arrayOf("M12 4l9 16H3z", "M12 10v4M12 17v.5"))
    val phone = icon("phone", arrayOf(rect(7f, 3f, 10f, 18f, 2f), "M11 18h2"))
    val close = icon("close", arrayOf("M6 6l12 12M18 6L6 18"))
    val map = icon("map", arrayOf("M3 6l6-2 6 2 6-2v14l-6 2-6-2-6 2z", "M9 4v14M15 6v14"))
    val calendar = icon("calendar", arrayOf(rect(4f, 5f, 16f, 15f, 2f), "M4 10h16M9 3v4M15 3v4"))
    val beacon = icon("beacon", arrayOf(circle(12f, 14f, 2f), "M8 18a6 6 0 0 1 0-8M16 10a6 6 0 0 1 0 8", "M5 21a10 10 0 0 1 0-14M19 7a10 10 0 0 1 0 14", "M12 12V3"))
    val friends = icon("friends", arrayOf(circle(9f, 8f, 3f), circle(17f, 9f, 2.5f), "M3 19c0-3.3 2.7-5 6-5s6 1.7 6 5", "M16 14c2.8 0 5 1.4 5 4"))
    val bell = icon("bell", arrayOf("M6 16V11a6 6 0 0 1 12 0v5l2 2H4z", "M10 21h4"))
    val addFriend = icon("add_friend", arrayOf(circle(10f, 8f, 3f), "M4 19c0-3.3 2.7-5 6-5s6 1.7 6 5", "M19 8v6M16 11h6"))
    val removeFriend = icon("remove_friend", arrayOf(circle(10f, 8f, 3f), "M4 19c0-3.3 2.7-5 6-5s6 1.7 6 5", "M16 11h6"))
    val search = icon("search", arrayOf(circle(11f, 11f, 6f), "M16 16l4 4"))
    /**
     * Each "h.01" segment is nearly zero length, so its round caps turn it into a dot. The 3.6
     * stroke sets the dot diameter.
     */
    val more = icon("more", arrayOf("M5 12h.01M12 12h.01M19 12h.01"), 3.6f)
    val chevron = icon("chevron", arrayOf("M9 6l6 6-6 6"))
    val info = icon("info", arrayOf(circle(12f, 12f, 9f), "M12 11v6", "M12 7.5v.5"))
    val download = icon("download", arrayOf("M12 4v11", "M7 10l5 5 5-5", "M5 20h14"))
    val external = icon("external", arrayOf("M14 4h6v6", "M20 4l-9 9", "M19 14v5a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1h5"))
    val plus = icon("plus", arrayOf("M12 5v14M5 12h14"))
    val minus = icon("minus", arrayOf("M5 12h14"))
    val car = icon("car", arrayOf("M5 16V12l2-5h10l2 5v4z", "M5 12h14", circle(8f, 16.5f, 1.5f), circle(16f, 16.5f, 1.5f)))
    val pin = icon("pin", arrayOf("M12 21s-6-5.3-6-11a6 6 0 0 1 12 0c0 5.7-6 11-6 11z", circle(12f, 10f, 2f)))
    val flag = icon("flag", arrayOf("M6 21V4", "M6 4h11l-2 4 2 4H6"))
    val hourglass = icon("hourglass", arrayOf("M7 3h10M7 21h10", "M8 3c0 5 8 5 8 9s-8 4-8 9", "M16 3c0 5-8 5-8 9s8 4 8 9"))
    val people = icon("people", arrayOf(circle(9f, 8f, 3f), "M3 20c0-3.3 2.7-6 6-6s6 2.7 6 6", "M16 5a3 3 0 0 1 0 6M18 14c2 .8 3 3 3 6"))
    val chat = icon("chat", arrayOf("M5 5h14v10H9l-4 4z"))
    val poll = icon("poll", arrayOf("M5 6h9M5 12h14M5 18h6"))
    val send = icon("send", arrayOf("M4 12l16-8-6 16-3-6z"))
    val mail = icon("mail", arrayOf("M4 7h16v12H4z", "M4 7l8 6 8-6"))
    val where = icon("where", arrayOf(circle(12f, 12f, 3f), "M12 3v3M12 18v3M3 12h3M18 12h3"))
    val locate = icon("locate", arrayOf(circle(12f, 12f, 7f), circle(12f, 12f, 2.5f), "M12 2v3M12 19v3M2 12h3M19 12h3"))
    val shield = icon("shield", arrayOf("M12 3l7 3v5c0 4.5-3 8-7 10-4-2-7-5.5-7-10V6z", "M9 12l2 2 4-4"))
    val share = icon("share", arrayOf("M12 15V3M8 7l4-4 4 4", "M5 12v8h14v-8"))
    val link = icon("link", arrayOf("M10 14a4 4 0 0 0 5.7 0l3-3a4 4 0 0 0-5.7-5.7l-1 1", "M14 10a4 4 0 0 0-5.7 0l-3 3a4 4 0 0 0 5.7 5.7l1-1"))
    val qr = icon("qr", arrayOf(rect(4f, 4f, 6f, 6f, 1f), rect(14f, 4f, 6f, 6f, 1f), rect(4f, 14f, 6f, 6f, 1f), "M14 14h2v2M20 14v6h-6M17 17v3"))
    val scan = icon("scan", arrayOf("M4 8V4h4M16 4h4v4M20 16v4h-4M8 20H4v-4", "M4 12h16"))
    /**
     * Reuses the bell body path and adds a diagonal from (4,4) to (20,20) across it.
     */
    val bellOff = icon("bell_off", arrayOf("M6 16V11a6 6 0 0 1 12 0v5l2 2H4z", "M4 4l16 16"))
    val block = icon("block", arrayOf(circle(12f, 12f, 8f), "M6.5 6.5l11 11"))
    val paused = icon("paused", arrayOf(circle(12f, 12f, 9f), "M10 9v6M14 9v6"))
    val group = icon("group", arrayOf(circle(12f, 8f, 3f), circle(5f, 10f, 2f), circle(19f, 10f, 2f), "M7 19c0-3 2.2-5 5-5s5 2 5 5"))
    val swap = icon("swap", arrayOf("M7 7h11l-3-3M17 17H6l3 3"))
    val free = icon("free", arrayOf("M12 3l2 7 7 2-7 2-2 7-2-7-7-2 7-2z"))
    /**
     * The path data is identical to hourglass, so both properties draw the same glyph.
     */
    val busy = icon("busy", arrayOf("M7 3h10M7 21h10", "M8 3c0 5 8 5 8 9s-8 4-8 9", "M16 3c0 5-8 5-8 9s8 4 8 9"))
    val sleep = icon("sleep", arrayOf("M20 14a8 8 0 0 1-10-10 8 8 0 1 0 10 10z"))
    val clock = icon("clock", arrayOf(circle(12f, 12f, 8f), "M12 8v4l3 2"))
    val edit = icon("edit", arrayOf("M4 20h4L19 9l-4-4L4 16z"))
    val gear = icon("gear", arrayOf(circle(12f, 12f, 3f), "M12 2v3M12 19v3M2 12h3M19 12h3M4.9 4.9l2.1 2.1M17 17l2.1 2.1M4.9 19.1L7 17M17 7l2.1-2.1"))
    val photo = icon("photo", arrayOf(rect(4f, 5f, 16f, 14f, 2f), "M4 16l5-5 4 4 2-2 5 5", circle(15f, 9.5f, 1.5f)))
    val camera = icon("camera", arrayOf("M4 8h3l2-3h6l2 3h3v11H4z", circle(12f, 13f, 3.5f)))
    val star = icon("star", arrayOf("M12 4l2.4 5 5.6.6-4.2 3.8 1.2 5.6L12 16.2 7 19l1.2-5.6L4 9.6 9.6 9z"))
    val medal = icon("medal", arrayOf(circle(12f, 14f, 5f), "M9 3l3 6 3-6"))
    val account = icon("account", arrayOf(circle(12f, 8f, 3.5f), "M5 20c0-3.9 3.1-6 7-6s7 2.1 7 6"))
    val document = icon("document", arrayOf("M7 3h7l4 4v14H7z", "M14 3v4h4", "M10 12h5M10 16h5"))
    val privacy = icon("privacy", arrayOf(rect(5f, 11f, 14f, 10f, 2f), "M8 11V8a4 4 0 0 1 8 0v3"))
}

/** Builds an outline icon on a 24x24 viewport from SVG path data. */
private fun icon(name: String, paths: Array<String>, stroke: Float = 2f): ImageVector =
    ImageVector.Builder(name, 24f.dp, 24f.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
        // Every string is parsed on its own by addPathNodes and added as a separate path, so each
        // one must begin with its own M command to place the pen.
        for (data in paths) {
            // No fill is passed, so closed shapes such as the chat bubble or the map outline draw
            // as outlines only. The round caps and joins round both stroke ends and corners, which
            // the dot-style segments depend on.
            addPath(
                pathData = addPathNodes(data),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = stroke,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()

/** SVG path data for a circle of radius `r` centered at (cx, cy). */
private fun circle(cx: Float, cy: Float, r: Float): String =
    "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0"

/** SVG path data for a rounded rectangle at (x, y) of width `w`, height `h`, corner radius `r`. */
private fun rect(x: Float, y: Float, w: Float, h: Float, r: Float): String =
    "M${x + r} ${y}h${w - 2 * r}a$r $r 0 0 1 $r ${r}v${h - 2 * r}a$r $r 0 0 1 ${-r} ${r}h${-(w - 2 * r)}a$r $r 0 0 1 ${-r} ${-r}v${-(h - 2 * r)}a$r $r 0 0 1 $r ${-r}z"
