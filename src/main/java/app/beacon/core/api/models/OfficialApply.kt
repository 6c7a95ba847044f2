/*
 * Carries an official application's four required string fields; decoding fails when any is
 * absent.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class OfficialApply(
    val orgName: String,
    val bio: String,
    val link: String,
    val email: String,
)
