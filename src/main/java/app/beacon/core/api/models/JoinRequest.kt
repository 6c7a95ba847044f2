/*
 * Serializable payload with one optional seat count; decoding leaves it null when absent.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequest(
    val seats: Int? = null
)
