/*
 * Serializable pair of lat and lng coordinates, both stored as doubles.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
  data class LatLng(
    val lat: Double,
    val lng: Double,
  )
