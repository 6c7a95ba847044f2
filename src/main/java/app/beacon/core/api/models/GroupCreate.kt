/*
 * Serializable payload pairing a group name with a list of member ids.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class GroupCreate(
    val name: String,
    val memberIds: List<String>,
)
