package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * List of passkeys
 */
@Serializable

data class PasskeyList (

    val passkeys: List<PasskeyInfo>
)
