/*
 * Serializable wrapper whose users field holds a list of FriendKey entries.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class FriendKeys(val users: List<FriendKey>)
