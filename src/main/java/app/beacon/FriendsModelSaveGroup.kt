package app.beacon

import app.beacon.core.api.models.GroupCreate

/** Creates (id == null) or renames/re-rosters a group, syncing its mute flag. */
internal suspend fun FriendsModel.saveGroup(
    id: String?, name: String, members: List<String>, muted: Boolean, done: () -> Unit,
) {
    val gid = if (id == null) {
        api.createGroup(GroupCreate(name, members)).id
    } else {
        api.renameGroup(id, name); api.putGroupMembers(id, members); id
    }
    // Compared against the pre-refresh list; a new group isn't cached yet, so counts as unmuted.
    if (muted != (groups.find { it.id == gid }?.muted ?: false)) api.mute(gid, true, muted)
    groups = api.groups().groups
    done()
}
