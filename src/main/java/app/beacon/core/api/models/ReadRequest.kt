/*
 * Serializable request body whose id list may be omitted, decoding as null.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ReadRequest(
    val ids: List<String>? = null,
)
