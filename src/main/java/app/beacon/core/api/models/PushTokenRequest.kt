/*
 * Request body carrying a single push notification token string.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequest(val token: String)
