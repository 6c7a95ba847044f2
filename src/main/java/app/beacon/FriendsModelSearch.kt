package app.beacon

import app.beacon.core.api.models.FoundUser

/**
 * Search for a user by @handle. Queries shorter than three characters give no
 * results; users who are already friends are filtered out.
 */
internal suspend fun FriendsModel.search(handle: String) {
    // Recorded before the length check, so short queries count too.
    val q = handle.trim().removePrefix("@"); lastQuery = q
    // Clears stale results.
    if (q.length < 3) { found = emptyList(); return }
    found = api.findUser(q).users.filter { it.relation != FoundUser.Relation.FRIEND }
}
