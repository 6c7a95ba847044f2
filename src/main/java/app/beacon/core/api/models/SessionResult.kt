package app.beacon.core.api.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Session token together with the stage the session is in.
 */
@Serializable
data class SessionResult(val token: String, @Contextual val stage: Stage)
