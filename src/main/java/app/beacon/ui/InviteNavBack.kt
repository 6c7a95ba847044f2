/*
 * Zero-argument callback that calls back on the given Nav each time it is invoked.
 */
package app.beacon.ui

class InviteNavBack(private val nav: Nav): Function0<Unit> {
    override fun invoke() {
        nav.back()
    }

}
