/*
 * Serializable payload holding only body text, with no id, eventId or timestamp.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementCreate(val body: String)
