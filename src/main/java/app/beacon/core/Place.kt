package app.beacon.core

import kotlinx.serialization.Serializable

/** A named point; [url] is the map link it came from, if any. */
@Serializable
data class Place(val name: String, val lat: Double, val lng: Double, val url: String? = null)
