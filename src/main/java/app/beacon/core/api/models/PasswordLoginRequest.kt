package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/** Request body for logging in with a handle and password. */
@Serializable
data class PasswordLoginRequest(
    val handle: String,
    val password: String,
)
