/*
 * Wraps notifications in one serializable object, so the JSON form is an object holding a
 * "notifications" array.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class NotificationList(
    val notifications: List<Notification>,
)
