package app.beacon.ui

import app.beacon.core.api.models.Group

/** Stable key the LazyList uses to identify an item across re-renders. */
class GroupKeyAt(private val key: (Group) -> Any, private val items: List<Group>): Function1<Int, Any?> {
    /**
     * Index must be within items, or get throws. Keys must be unique within the list.
     */
    override fun invoke(index: Int): Any? = key.invoke(items.get(index))
}
