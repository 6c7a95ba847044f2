/*
 * Serializable announcement linked to an event by eventId; a missing eventTitle decodes as null.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Announcement(
    val id: String,
    val eventId: String,
    val body: String,
    val createdAt: Long,
    val eventTitle: String? = null,
)
