/*
 * Serializable wrapper carrying one user id string for kotlinx.serialization.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class UserRef(val userId: String)
