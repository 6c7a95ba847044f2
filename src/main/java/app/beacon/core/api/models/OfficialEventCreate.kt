/*
 * Serializable event data: a title, place, coordinates, and start and end times, with the note,
 * capacity and badge fields optional and null by default.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class OfficialEventCreate(
    val title: String,
    val placeName: String,
    val lat: Double,
    val lng: Double,
    val startsAt: Long,
    val endsAt: Long,
    val note: String? = null,
    val capacity: Int? = null,
    val badge: Boolean? = null,
    val badgeName: String? = null
)
