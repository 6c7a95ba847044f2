package app.beacon.ui

import kotlin.math.ceil
import kotlin.math.roundToInt

/** Metres as text: "850m", "1.2km". */
fun distText(meters: Float): String =
    if (meters < 1000f) "${meters.roundToInt()}m" else "%.1fkm".format(meters / 1000f)

/** Minutes a ride takes over [meters] at town speed (about 25 km/h), at least one. */
fun rideMinutes(meters: Float): Int = ceil(meters / RIDE_METERS_PER_MINUTE).toInt().coerceAtLeast(1)

private const val RIDE_METERS_PER_MINUTE = 25_000f / 60f
