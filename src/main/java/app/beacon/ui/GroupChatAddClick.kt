/*
 * Click handler that asks the group chat model to add one friend to the chat with this id.
 */
package app.beacon.ui

import app.beacon.GroupChatModel
import app.beacon.core.api.models.Friend

internal class GroupChatAddClick(
    private val gc: GroupChatModel,
    private val id: String,
    private val u: Friend,
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        // Does nothing while gc.busy is true; otherwise the back callback is passed to add instead
        // of being run here.
        if (!gc.busy) {
            gc.add(id, u.id, GroupChatAddBack(nav))
        }
    }
}
