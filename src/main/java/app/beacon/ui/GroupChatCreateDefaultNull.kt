/*
 * Singleton function object that ignores its argument and returns null for every input.
 */
package app.beacon.ui

private object GroupChatCreateDefaultNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
