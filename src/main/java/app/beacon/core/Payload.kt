package app.beacon.core

import kotlinx.serialization.Serializable

// Serialized payload: {title, place, dest?, note?}.
@Serializable
data class Payload(
    val title: String,
    val place: Place,
    val dest: Place? = null,
    val note: String? = null,
)
