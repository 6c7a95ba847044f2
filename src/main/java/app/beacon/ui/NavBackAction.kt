/*
 * Callback that calls back() on the given Nav each time it runs.
 */
package app.beacon.ui

internal class NavBackAction(private val nav: Nav): () -> Unit {
    override fun invoke() {
        nav.back()
    }
}
