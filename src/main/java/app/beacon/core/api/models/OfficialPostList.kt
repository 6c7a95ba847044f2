/*
 * Wraps OfficialPost values in one serializable posts field, which may be empty.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class OfficialPostList(val posts: List<OfficialPost>)
