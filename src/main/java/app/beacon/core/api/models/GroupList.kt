/*
 * Serializable wrapper around a list of Group values, so Group must itself be serializable.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class GroupList(val groups: List<Group>)
