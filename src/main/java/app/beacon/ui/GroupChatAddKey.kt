/*
 * Turns a per-friend key function into one that takes a list index, by applying it to items[i].
 */
package app.beacon.ui

import app.beacon.core.api.models.Friend

private class GroupChatAddKey(
    private val key: (Friend) -> Any,
    private val items: List<Friend>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key.invoke(items[i])
}
