package app.beacon.ui

import app.beacon.core.ChatMessage

/**
 * Item key mapper for the report message list: passes the index and its item to [key].
 */
class ReportMessagesItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
