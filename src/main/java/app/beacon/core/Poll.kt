package app.beacon.core

import kotlinx.serialization.Serializable

/** A poll carried in a chat message; [ends] is in epoch seconds. */
@Serializable
data class Poll(val title: String, val options: List<String>, val multi: Boolean, val ends: Long)
