/*
 * Wraps a single code string in a kotlinx-serializable request model.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/**
 * Code has no default, so decoding fails without it.
 */
@Serializable
data class CodeRequest(
    val code: String,
)
