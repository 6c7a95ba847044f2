package app.beacon.core.api.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Result of completing the OAuth flow. Every field is optional.
 */
@Serializable
data class OAuthCallbackResult(
    val token: String? = null,
    @Contextual val stage: Stage? = null,
    val signupToken: String? = null,
)
