/*
 * Serializable wrapper holding a single boolean ok flag for API bodies.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Ok(
    val ok: Boolean,
)
