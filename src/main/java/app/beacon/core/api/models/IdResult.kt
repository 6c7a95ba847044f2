/*
 * Serializable wrapper carrying one id string returned as a result.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class IdResult(val id: String)
