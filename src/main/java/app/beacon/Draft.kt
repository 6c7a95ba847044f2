/*
 * Holds a recruitment being composed as an immutable value with blank-form defaults, and derives
 * whether it is complete enough to submit.
 */
package app.beacon

import app.beacon.core.Place
import app.beacon.core.api.models.RecruitmentCreate

data class Draft(
    val ride: Boolean = false,
    val title: String = "",
    val timeMode: RecruitmentCreate.TimeMode = RecruitmentCreate.TimeMode.NOW,
    val startsAt: Long? = null,
    val endsAt: Long? = null,
    val place: Place? = null,
    val dest: Place? = null,
    val capacity: Int = 4,
    val deadlineAt: Long? = null,
    val visibility: RecruitmentCreate.Visibility = RecruitmentCreate.Visibility.ALL,
    val groupIds: Set<String> = emptySet(),
    val userIds: Set<String> = emptySet(),
    val allowFof: Boolean = false,
    val sharedName: String? = null,
    val placeUrl: String? = null,
    val checkPlace: Boolean = false,
) {
    /**
     * True only with a non-blank title, a place or checkPlace set, a dest when ride is on, and
     * startsAt unless NOW; RANGE also needs endsAt, so RANGE with only startsAt gives false.
     */
    val ready: Boolean
        get() = title.isNotBlank() &&
            (place != null || checkPlace) &&
            (!ride || dest != null) &&
            (timeMode == RecruitmentCreate.TimeMode.NOW || startsAt != null) &&
            (timeMode != RecruitmentCreate.TimeMode.RANGE || endsAt != null)
}
