/*
 * Serializable holder for a single ciphertext string; nothing here decrypts it.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Vehicle(val ciphertext: String)
