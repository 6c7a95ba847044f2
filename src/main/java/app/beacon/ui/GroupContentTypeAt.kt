package app.beacon.ui

import app.beacon.core.api.models.Group

/** Content type the LazyList uses to reuse compositions of the same row shape. Groups
 * have just one row shape, so a single constant suffices. */
class GroupContentTypeAt(private val contentType: (Group) -> Any?, private val items: List<Group>): Function1<Int, Any?> {
    /**
     * Index must be within items, or get throws. The lambda may return null.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
