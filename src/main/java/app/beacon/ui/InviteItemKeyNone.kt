/*
 * A function object that ignores its argument and always returns null.
 */
package app.beacon.ui

private object InviteItemKeyNone : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
