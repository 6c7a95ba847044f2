/*
 * Resolves an index to the FoundUser at that position, then to its content type.
 */
package app.beacon.ui

import app.beacon.core.api.models.FoundUser

internal class FoundUserContentType(
    private val contentType: (FoundUser) -> Any?,
    private val items: List<FoundUser>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
