package app.beacon.ui

import app.beacon.core.api.models.UserSummary

/** items(..., contentType = ...) の index から contentType を引く。 */
internal class UserItemContentType(
    private val contentType: (UserSummary) -> Any?,
    private val items: List<UserSummary>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
