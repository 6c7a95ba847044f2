/*
 * Serializable friend record; avatar and availability default to null, so decoded input may omit
 * them.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable data class Friend(
    val id: String,
    val handle: String,
    val displayName: String,
    val muted: Boolean,
    val avatar: String? = null,
    val availability: Availability? = null,
)
