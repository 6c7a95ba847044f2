/*
 * Serializable record pairing a user's account public key with their device list.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable data class FriendKey(val userId: String, val accountPublicKey: String, val devices: List<Device>)
