/*
 * Holds the list of official post rooms under a `rooms` field.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class OfficialPostRooms(val rooms: List<OfficialPostRoom>)
