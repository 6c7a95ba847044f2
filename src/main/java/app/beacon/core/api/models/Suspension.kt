/*
 * Models an account's suspension state for kotlinx serialization; only the status is required, and
 * the other fields take null when absent from the input.
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Account-suspension state for a single account.
 *
 * Every field except `status` is optional.
 */
@Serializable
data class Suspension(
    val status: Status,
    val startedAt: Long? = null,
    val appealUntil: Long? = null,
    val appealed: Boolean? = null,
    val appealedAt: Long? = null,
) {
    /**
     * Each constant's serial name equals its value string, so renaming a constant leaves the wire
     * form unchanged.
     */
    @Serializable
    enum class Status(val value: String) {
        @SerialName("none") NONE("none"),
        @SerialName("suspended") SUSPENDED("suspended"),
        @SerialName("appealed") APPEALED("appealed"),
        @SerialName("restored") RESTORED("restored"),
        @SerialName("final") FINAL("final"),
    }
}
