/*
 * Serializable record of one post, where image is only a true/false flag.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class OfficialPost(
    val id: String,
    val body: String,
    val image: Boolean,
    val createdAt: Long,
)
