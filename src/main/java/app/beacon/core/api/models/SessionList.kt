/*
 * Serializable wrapper that holds the sessions as a list of SessionInfo records.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class SessionList (

  val sessions: List<SessionInfo>
)
