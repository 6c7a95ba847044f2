package app.beacon.ui

import app.beacon.core.ChatMessage

/**
 * Content type mapper for the report message list; every item has the null content type.
 */
class ReportMessagesContentType(private val items: List<ChatMessage>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Still throws for an out-of-range index even though the item is discarded.
        items[i]
        return null
    }
}
