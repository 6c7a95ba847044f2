/*
 * Serializable update body whose deadline and payload both default to null when omitted.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class RecruitmentPatch(
    val deadlineAt: Long? = null,
    val payload: String? = null,
)
