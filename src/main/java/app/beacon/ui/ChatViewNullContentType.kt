package app.beacon.ui

/**
 * Maps every item to null without inspecting it.
 */
object ChatViewItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
