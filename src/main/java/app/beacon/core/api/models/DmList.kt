/*
 * Serializable wrapper holding DmSummary entries under the JSON key "dms".
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class DmList(val dms: List<DmSummary>)
