package app.beacon.ui

import app.beacon.core.api.models.Friend

/** Content type the LazyList uses to reuse compositions of the same row shape. The
 * friend list only ever renders one row shape, so a single constant is enough. */
class FriendContentTypeAt(private val contentType: (Friend) -> Any?, private val items: List<Friend>): Function1<Int, Any?> {
    /**
     * Index must be within items, or get throws. The lambda may return null, too.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
