/*
 * Serializes a list of Message records together with a separate list of undelivered strings.
 */
package app.beacon.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class MessageList(val messages: List<Message>, val undelivered: List<String>)
