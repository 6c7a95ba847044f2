/*
 * Keys the Friend at an index; indexes outside items throw on lookup.
 */
package app.beacon.ui

import app.beacon.core.api.models.Friend

internal class GroupEditItemKey(
    private val key: (Friend) -> Any,
    private val items: List<Friend>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
