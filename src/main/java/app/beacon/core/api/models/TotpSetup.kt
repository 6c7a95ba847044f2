/*
 * Serializable model pairing a TOTP secret string with its URI string.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class TotpSetup(val secret: String, val uri: String)
