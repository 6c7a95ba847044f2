/*
 * Lists stages whose serialized names match their string values; companion helpers convert to and
 * from those strings and return null when no mapping exists.
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Stage(val value: String) {
    @SerialName("totp_setup")
    TOTP_SETUP("totp_setup"),

    @SerialName("totp")
    TOTP("totp"),

    @SerialName("full")
    FULL("full"),

    @SerialName("suspended")
    SUSPENDED("suspended"),

    @SerialName("waitlisted")
    WAITLISTED("waitlisted");

    override fun toString(): String {
        return value
    }

    companion object {
        /**
         * Only Stage instances encode; any other input, including null, yields null.
         */
        fun encode(data: Any?): String? {
            if (data is Stage) return data.toString()
            return null
        }

        // Matches either the same entry or its value, ignoring case.
        fun decode(data: Any?): Stage? {
            if (data == null) return null
            // Lowercasing both sides makes decode("Full") return FULL, and the identity check
            // below returns an entry passed directly.
            val normalized = data.toString().lowercase()

            entries.forEach { entry ->
                if (data === entry) return entry
                val entryString = entry.toString().lowercase()
                if (normalized == entryString) return entry
            }
            return null
        }
    }
}
