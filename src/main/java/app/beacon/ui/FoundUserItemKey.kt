/*
 * Gives the key of the FoundUser at an index; indexes outside items throw.
 */
package app.beacon.ui

import app.beacon.core.api.models.FoundUser

internal class FoundUserItemKey(
    private val key: (FoundUser) -> Any,
    private val items: List<FoundUser>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
