package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * Body posted to complete the OAuth flow: the authorization `code` and the
 * `state` returned with it.
 */
@Serializable
data class OAuthCallbackRequest(
    val code: String,
    val state: String,
)
