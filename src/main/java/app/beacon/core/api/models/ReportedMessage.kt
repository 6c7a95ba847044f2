/*
 * Serializable message record; images defaults to null, so input may omit it.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ReportedMessage(
    val mid: String, val from: String, val text: String, val key: String, val at: Long,
    val images: List<String>? = null,
)
