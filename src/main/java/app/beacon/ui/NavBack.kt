/*
 * Wraps nav as a () -> Unit callback so each invocation calls nav.back().
 */
package app.beacon.ui

internal class NavBack(private val nav: Nav) : () -> Unit {
    override fun invoke() {
        nav.back()
    }
}
