/*
 * Wraps a list of `Official` entries in one kotlinx-serializable object.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class OfficialList(
    val officials: List<Official>,
)
