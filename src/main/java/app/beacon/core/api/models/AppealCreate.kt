/*
 * Serializable request body holding only the free text of an appeal.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class AppealCreate(
    val text: String
)
