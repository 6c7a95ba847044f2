/*
 * Serializable wrapper holding a list of OfficialEvent values under the events key.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class OfficialEventList(
    val events: List<OfficialEvent>
)
