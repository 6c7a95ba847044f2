/*
 * Immutable group record that kotlinx.serialization can encode and decode, with equality by value.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Group(
    val id: String,
    val name: String,
    val memberIds: List<String>,
    val muted: Boolean,
)
