/*
 * Holds a stage, decoded by a contextually registered serializer, plus optional codes and key that
 * default to null when absent.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class StageResult(
    @Contextual val stage: Stage,
    val recoveryCodes: List<String>? = null,
    val wrappedKey: String? = null,
)
