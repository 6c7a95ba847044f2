/*
 * Serializable recruitment record; note and place may be omitted, defaulting to null.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ReportedRecruitment(val title: String, val note: String? = null, val place: String? = null)
