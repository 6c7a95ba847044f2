/*
 * Opens the report screen for one message's sender, passing the room id and each member's display
 * name keyed by id.
 */
package app.beacon.ui

import app.beacon.core.ChatMessage
import app.beacon.core.api.models.UserSummary

internal class ReportMessagesAction(
    private val nav: Nav,
    private val roomId: String,
    private val message: ChatMessage,
    private val people: List<UserSummary>,
) : () -> Unit {
    override fun invoke() {
        val reportedUid = message.uid
        // When two people share an id, the later one's name wins.
        val names = people.associate { it.id to it.displayName }
        nav.go(Screen.ReportMessages(roomId, reportedUid, names))
    }
}
