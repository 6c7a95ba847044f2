/*
 * Holds an official event's details as one kotlinx.serialization record, with nested announcements
 * and an optional user summary.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field without a default is missing, while the five nullable fields default
 * to null and may be left out.
 */
@Serializable
data class OfficialEventDetail(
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
    val announcements: List<Announcement>,
    val official: UserSummary? = null,
    val note: String? = null,
    val capacity: Int? = null,
    val badgeName: String? = null,
    val image: String? = null,
)
