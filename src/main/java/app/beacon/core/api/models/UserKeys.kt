/*
 * Serializable model pairing an account public key with its Device list.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class UserKeys(val accountPublicKey: String, val devices: List<Device>)
