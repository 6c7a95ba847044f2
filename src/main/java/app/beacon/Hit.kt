/*
 * Holds one named place with a subtitle and its latitude/longitude coordinates.
 */
package app.beacon

/**
 * As a data class, equality and hashing compare all four fields.
 */
data class Hit(val name: String, val sub: String, val lat: Double, val lng: Double)
