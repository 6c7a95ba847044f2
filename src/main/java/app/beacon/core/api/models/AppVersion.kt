/*
 * Serializable description of an app build: integer version, URL and SHA-256 string.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class AppVersion(
    val version: Int,
    val url: String,
    val sha256: String
)
