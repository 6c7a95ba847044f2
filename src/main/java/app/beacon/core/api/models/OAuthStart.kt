package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * Result of starting the OAuth flow; `url` is the authorization URL.
 */
@Serializable
data class OAuthStart(
    val url: String,
)
