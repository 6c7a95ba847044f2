/*
 * Serializable model whose single boolean reports whether an id is available.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class IdAvailable(val available: Boolean)
