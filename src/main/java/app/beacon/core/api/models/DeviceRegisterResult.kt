/*
 * Serializable reply holding an id and an approved flag; both are required when decoding because
 * neither has a default.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterResult(
    val id: String,
    val approved: Boolean,
)
