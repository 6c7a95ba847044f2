/*
 * Serializable wrapper that carries a list of id strings in one ids field.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class AckRequest(val ids: List<String>)
