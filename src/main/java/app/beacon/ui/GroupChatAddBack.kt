/*
 * A plain callback that steps the navigator back one screen each time it is invoked.
 */
package app.beacon.ui

internal class GroupChatAddBack(
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        nav.back()
    }
}
