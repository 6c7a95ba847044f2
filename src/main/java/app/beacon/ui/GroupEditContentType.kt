/*
 * Resolves an index to the Friend in items, then passes it to contentType.
 */
package app.beacon.ui

import app.beacon.core.api.models.Friend

internal class GroupEditContentType(
    private val contentType: (Friend) -> Any?,
    private val items: List<Friend>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
