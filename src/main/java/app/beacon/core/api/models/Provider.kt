/*
 * Maps OAuth providers to lowercase wire strings, both for serialization and for the untyped
 * encode and decode helpers.
 */
package app.beacon.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** OAuth provider IDs. */
@Serializable
enum class Provider(val value: String) {
    @SerialName("google") GOOGLE("google"),
    @SerialName("discord") DISCORD("discord"),
    @SerialName("line") LINE("line");

    override fun toString(): String = value

    companion object {
        fun encode(data: Any?): String? = (data as? Provider)?.toString()
        fun decode(data: Any?): Provider? {
            if (data == null) return null
            val str = data.toString().lowercase()
            // Accepts the enum value itself or any case variant of its string, so "Google" yields
            // GOOGLE; anything else yields null.
            return entries.firstOrNull { it == data || it.toString().lowercase() == str }
        }
    }
}
