package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/** Partial profile update; every field is optional and null fields are left out when encoding. */
@Serializable
data class ProfilePatch(
    val displayName: String? = null,
    val handle: String? = null,
    val bio: String? = null,
)
