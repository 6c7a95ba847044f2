/*
 * Wraps one ErrorDetail under an "error" key for kotlinx.serialization to encode and decode.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Error(
  val error: ErrorDetail
)
