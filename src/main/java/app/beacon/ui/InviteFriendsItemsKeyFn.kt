/*
 * Maps an index to the key function's non-null result for the Friend at that position.
 */
package app.beacon.ui

import app.beacon.core.api.models.Friend

class InviteFriendsItemsKeyFn(
    private val key: (Any?) -> Any,
    private val items: List<Friend>
): Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
