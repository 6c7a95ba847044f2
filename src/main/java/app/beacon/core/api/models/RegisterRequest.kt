/*
 * Serializable sign-up body requiring handle and display name; password, token, invite and creator
 * flag default to null.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val handle: String,
    val displayName: String,
    val password: String? = null,
    val signupToken: String? = null,
    val invite: String? = null,
    val creator: Boolean? = null,
)
