package app.beacon.ui

import app.beacon.core.api.models.UserSummary

/** LazyColumn items(..., key = ...) の index から key を引く。 */
internal class UserItemKey(
    private val key: (UserSummary) -> Any,
    private val items: List<UserSummary>,
) : Function1<Int, Any> {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
