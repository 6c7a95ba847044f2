/*
 * Tracks one ride's distance to the pickup place and builds its ongoing notification from that
 * state. Positions arrive either directly through moved or from JSON events through onEvent, which
 * opens encrypted car and spot payloads with the shared cipher, key and version. Both paths update
 * car, meters and farthest. decorate reads them to set title and text and, on API 36 and up, a
 * progress style. A driver note ignores every event.
 */
package app.beacon

import android.app.Notification
import android.content.Context
import android.graphics.drawable.Icon
import android.location.Location
import android.os.Build
import android.os.Bundle

import app.beacon.core.Car
import app.beacon.core.Place
import app.beacon.ui.distText
import app.beacon.ui.rideMinutes

import kotlin.math.roundToInt

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RideNote(
    private val pickup: Place,
    private val driver: Boolean,
    private val hostId: String,
    private val key: ByteArray,
    private val version: Int,
) {
    private var car: Car? = null
    private var meters: Float? = null
    /**
     * Largest distance seen so far; progress is measured as the share of it already covered, and
     * it only ever grows.
     */
    private var farthest = 0f
    /**
     * Set from outside and handed back once by moved when the distance first falls within NEAR.
     */
    var carToSend: Car? = null

    /** 迎え地点までの距離を更新し、十分近づいたら送る車を一度だけ返す */
    fun moved(lat: Double, lng: Double): Car? {
        // Distance in metres from the given point to the pickup, using the array-result form of
        // distanceBetween.
        val d = FloatArray(1).also { Location.distanceBetween(lat, lng, pickup.lat, pickup.lng, it) }[0]
        meters = d
        if (d > farthest) farthest = d
        // At 480 m a waiting car is returned and cleared, so later calls give null; at 600 m it
        // stays pending.
        return carToSend?.takeIf { d <= NEAR }?.also { carToSend = null }
    }

    /** このノートが消費したら true を返す */
    fun onEvent(e: JsonObject): Boolean {
        fun JsonObject.s(k: String): String? = this[k]?.jsonPrimitive?.content

        // Returning false lets the caller offer the event elsewhere.
        if (driver) return false
        // Only "car" with an opened car, "hello" (always), or "loc" from hostId with an opened
        // spot returns true.
        return when (e.s("t")) {
            "car" -> e.s("c")?.let { Shared.cipher.openCar(it, key, version) }?.let { car = it } != null
            "hello" -> {
                e.s("car")?.let { Shared.cipher.openCar(it, key, version) }?.let { car = it }
                // Of the listed locations, only the entry whose u equals hostId updates the
                // distance.
                e["locs"]?.jsonArray
                    ?.map { it.jsonObject }
                    ?.firstOrNull { it.s("u") == hostId }
                    ?.let { spot(it.s("c")) }
                true
            }
            "loc" -> e.s("u") == hostId && spot(e.s("c"))
            else -> false
        }
    }

    fun decorate(b: Notification.Builder, context: Context): Notification.Builder {
        val min = meters?.let(::rideMinutes)
        b.setContentTitle(min?.let { "あと${it}分" } ?: if (driver) "迎えに行く" else "迎え待ち")
        val c = car
        b.setContentText(
            when {
                c != null -> "${c.color}の${c.model} ${c.plate}"
                // A known car takes precedence over distance; meters!! holds because this branch
                // has just checked it.
                meters != null -> "${pickup.name}まで ${distText(meters!!)}"
                else -> pickup.name
            },
        )
        if (Build.VERSION.SDK_INT >= 36) {
            b.addExtras(Bundle().apply { putBoolean("android.requestPromotedOngoing", true) })
            // API 36 members are reached by name: the SDK this builds against (35) lacks them.
            min?.let { b.javaClass.getMethod("setShortCriticalText", CharSequence::class.java).invoke(b, "${it}分") }
            // Progress runs from 0 to 1000. For example, with farthest at 2000 m and 500 m left, 1 -
            // 0.25 gives 750.
            val prog = when {
                // No fix yet, or a farthest of 0 (first fix at the pickup), gives 0 and avoids
                // dividing by zero.
                meters == null || farthest <= 0f -> 0
                else -> ((1f - meters!! / farthest) * MAX).roundToInt().coerceIn(0, MAX)
            }
            val style = Class.forName("android.app.Notification\$ProgressStyle")
            // A single segment spanning MAX gives one track along which prog moves.
            val segment = Class.forName("android.app.Notification\$ProgressStyle\$Segment")
                .getConstructor(Int::class.javaPrimitiveType).newInstance(MAX)
            val s = style.getConstructor().newInstance()
            style.getMethod("setProgressSegments", List::class.java).invoke(s, listOf(segment))
            style.getMethod("setProgress", Int::class.javaPrimitiveType).invoke(s, prog)
            style.getMethod("setProgressTrackerIcon", Icon::class.java)
                .invoke(s, Icon.createWithResource(context, R.drawable.ic_ride_car))
            b.setStyle(s as Notification.Style)
        }
        return b
    }

    /**
     * Returns false when c is null or opening gives null; the car moved may return is not passed
     * on from here.
     */
    private fun spot(c: String?): Boolean =
        c?.let { Shared.cipher.openSpot(it, key, version) }?.let { moved(it.lat, it.lng); true } ?: false

    /**
     * NEAR is in metres; MAX is the full progress scale.
     */
    private companion object { const val NEAR = 500f; const val MAX = 1000 }
}
