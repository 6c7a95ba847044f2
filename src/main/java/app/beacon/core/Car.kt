/*
 * Holds one car as an immutable value that kotlinx.serialization can encode and decode.
 */
package app.beacon.core

import kotlinx.serialization.Serializable

/**
 * When input omits capacity, decoding falls back to 4.
 */
@Serializable
data class Car(
    val model: String,
    val color: String,
    val plate: String,
    val capacity: Int = 4,
)
