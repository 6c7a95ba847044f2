package app.beacon.ui

/** Forwards the close action of [ReportDoneScreen] to [Nav.closeReport]. */
internal class ReportDoneCloseAction(private val nav: Nav) : () -> Unit {
    /**
     * Holds no state of its own, so every invocation reaches closeReport again.
     */
    override fun invoke() { nav.closeReport() }
}
