/*
 * Serializable request body pairing a certificate string with an optional sealed account key,
 * which defaults to null.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceApproveRequest(
    val certificate: String,
    val sealedAccountKey: String? = null,
)
