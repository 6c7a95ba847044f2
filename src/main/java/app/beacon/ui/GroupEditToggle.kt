package app.beacon.ui

import androidx.compose.runtime.MutableState

import app.beacon.core.api.models.Friend

// Adds the friend to or removes it from the edited group's members.
internal class GroupEditToggle(
    private val on: Boolean,
    private val f: Friend,
    private val membersState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val state = membersState
        // A new Set is assigned rather than mutated, so readers of the state see the change.
        state.value = if (on) state.value - f.id else state.value + f.id
    }
}
