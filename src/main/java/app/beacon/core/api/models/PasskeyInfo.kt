package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * Passkey information
 */
@Serializable

data class PasskeyInfo (

    val id: String,

    val createdAt: Long,

    val deviceName: String? = null

)
