/*
 * Holds one group name string, serializable through kotlinx.serialization annotations.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class GroupName(val name: String)
