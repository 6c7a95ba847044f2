package app.beacon.ui

import app.beacon.core.api.models.Friend

/** Stable key the LazyList uses to identify an item across re-renders. */
class FriendKeyAt(private val key: (Friend) -> Any, private val items: List<Friend>): Function1<Int, Any?> {
    /**
     * Index must be within items, or get throws. Keys must be unique within the list.
     */
    override fun invoke(index: Int): Any? = key.invoke(items.get(index))
}
