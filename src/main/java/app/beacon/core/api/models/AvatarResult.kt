/*
 * Serializable holder for one required avatar string; decoding fails without it.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class AvatarResult(
    val avatar: String,
)
