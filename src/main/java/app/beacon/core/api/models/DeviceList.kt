/*
 * Serializable wrapper holding Device entries under a single devices field.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceList(
    val devices: List<Device>,
)
