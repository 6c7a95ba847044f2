/*
 * Holds one official's profile for kotlinx serialization; fields with defaults may be absent from
 * input and then decode as null.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Official(
    val id: String,
    val handle: String,
    val displayName: String,
    val following: Boolean,
    val avatar: String? = null,
    val availability: Availability? = null,
    val bio: String? = null,
    val nextEventAt: Long? = null,
)
