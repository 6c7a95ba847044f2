package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * A single notification.
 *
 * [type] is a free-form discriminator string. The type-specific payload
 * fields (recruitment / officialEvent / report) are nullable sub-objects
 * and default to null when absent.
 */
@Serializable
data class Notification(
    val id: String,
    val type: String,
    val createdAt: Long,
    val read: Boolean,
    val refId: String? = null,
    /** User who triggered this notification, if any. */
    val actor: UserSummary? = null,
    val recruitment: NotificationRecruitment? = null,
    val officialEvent: OfficialEventRef? = null,
    val report: NotificationReport? = null,
)
