/*
 * Turns a per-friend content-type function into one that takes a list index, by reading items[i]
 * first.
 */
package app.beacon.ui

import app.beacon.core.api.models.Friend

private class GroupChatAddContentType(
    private val contentType: (Friend) -> Any?,
    private val items: List<Friend>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType.invoke(items[i])
}
