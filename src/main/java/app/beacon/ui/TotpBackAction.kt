package app.beacon.ui

/**
 * `nav.back()` を `() -> Unit` として渡すためのラッパー。
 */
internal class TotpBackAction(
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        // The popped screen is discarded, and an empty stack throws.
        nav.back()
    }
}
