/*
 * Maps an index to the key function's non-null result for the Recruitment at that position.
 */
package app.beacon.ui

import app.beacon.core.api.models.Recruitment

class InviteScreenItemsKeyFn(
    private val key: (Any?) -> Any,
    private val items: List<Recruitment>
): Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
