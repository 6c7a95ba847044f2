/*
 * Serializable wrapper whose required recruitments key holds a list of Recruitment items.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class RecruitmentList(
    val recruitments: List<Recruitment>
)
