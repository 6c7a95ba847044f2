/*
 * Serializable model that wraps one list of strings under the key shown.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable data class BadgesPut(val shown: List<String>)
