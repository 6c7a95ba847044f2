/*
 * Adds one friend's id to the selected-member set or removes it, always writing a new set back to
 * membersState.
 */
package app.beacon.ui

import androidx.compose.runtime.MutableState
import app.beacon.core.api.models.Friend

internal class GroupChatCreateToggle(
    private val on: Boolean,
    private val f: Friend,
    private val membersState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        membersState.value =
            if (on) {
                membersState.value - f.id
            } else if (membersState.value.size + 1 < 20) {
                membersState.value + f.id
            } else {
                membersState.value
            }
    }
}
