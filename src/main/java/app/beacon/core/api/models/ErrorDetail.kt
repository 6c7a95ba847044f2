/*
 * Pairs a code with a message; decoding requires both keys, since neither has a default.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ErrorDetail(
  val code: String,
  val message: String,
)
