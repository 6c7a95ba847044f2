/*
 * Serializable payload with two public keys, a device name, a creation time, and two nullable
 * fields that default to null when absent.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterRequest(
    val publicKey: String,
    val signPublicKey: String,
    val deviceName: String,
    val createdAt: Long,
    val certificate: String? = null,
    val accountPublicKey: String? = null,
)
