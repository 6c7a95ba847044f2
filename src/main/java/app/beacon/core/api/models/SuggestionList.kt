package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * Wrapper around a list of suggestions.
 *
 * @property suggestions The suggestions.
 */
@Serializable
data class SuggestionList(
    val suggestions: List<Suggestion>,
)
