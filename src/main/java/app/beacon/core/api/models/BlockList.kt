/*
 * Serializable model that wraps a list of UserSummary entries under the key blocks.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable data class BlockList(val blocks: List<UserSummary>)
