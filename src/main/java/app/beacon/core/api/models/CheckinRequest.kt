/*
 * Serializable model that pairs a token string with lat and lng values as doubles.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class CheckinRequest(val token: String, val lat: Double, val lng: Double)
