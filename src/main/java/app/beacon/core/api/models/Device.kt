/*
 * Describes one device record for kotlinx.serialization; the five nullable fields default to null,
 * so decoding still succeeds when they are missing.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Device(
    val id: String,
    val deviceName: String,
    val publicKey: String,
    val signPublicKey: String,
    val createdAt: Long,
    val certificate: String? = null,
    val approved: Boolean? = null,
    val lastSeenAt: Long? = null,
    val current: Boolean? = null,
    val sealedAccountKey: String? = null,
)
