/*
 * Holds one event's data for serialization: place name and coordinates, start and end values,
 * count and flags, plus five optional fields defaulting to null.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * The generated serializer lets the five defaulted fields be absent from input, but every other
 * field must be present.
 */
@Serializable
data class OfficialEvent(
    val id: String,
    val title: String,
    val placeName: String,
    val lat: Double,
    val lng: Double,
    val startsAt: Long,
    val endsAt: Long,
    val badge: Boolean,
    val count: Int,
    val joined: Boolean,
    val cancelled: Boolean,
    val official: UserSummary? = null,
    val note: String? = null,
    val capacity: Int? = null,
    val badgeName: String? = null,
    val image: String? = null,
)
