/*
 * Account profile data, encoded and decoded with kotlinx.serialization.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Provider needs a contextual serializer registered at runtime; bio, avatarUrl and banner may be
 * missing and then decode as null.
 */
@Serializable
data class Me(
    val id: String,
    val handle: String,
    val displayName: String,
    val hasPassword: Boolean,
    val totp: Boolean,
    val identities: List<@Contextual Provider>,
    val bio: String? = null,
    val avatarUrl: String? = null,
    val banner: String? = null,
)
