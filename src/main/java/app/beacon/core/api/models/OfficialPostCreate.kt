/*
 * Serializable body and image text, each defaulting to null when left out.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class OfficialPostCreate(
    val body: String? = null,
    val image: String? = null,
)
