/*
 * Serializable wrapper holding a list of UserSummary entries in users.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class UserList(val users: List<UserSummary>)
