/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package app.beacon.ui

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
