/*
 * Wraps a list of member id strings for kotlinx.serialization.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class MemberIds(val memberIds: List<String>)
