package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * Passkey information
 */
@Serializable

data class PasskeyListPasskeysInner (

    val id: kotlin.String,

    val createdAt: kotlin.Long,

    val deviceName: kotlin.String? = null

)
