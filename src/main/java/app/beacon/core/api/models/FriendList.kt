/*
 * Serializable wrapper whose friends field holds a list of Friend entries.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class FriendList(val friends: List<Friend>)
