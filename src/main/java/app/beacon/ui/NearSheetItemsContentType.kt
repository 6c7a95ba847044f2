/*
 * Resolves an index to the contentType result for the Recruitment at that position; an
 * out-of-range index throws.
 */
package app.beacon.ui

import app.beacon.core.api.models.Recruitment

class NearSheetItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Recruitment>
): Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
