package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * Passkey request
 */
@Serializable

data class PasskeyRequest (

    val response: String,

    val deviceName: String? = null

)
