/*
 * Holds a LoginModel and calls its waitlistDone each time it is invoked.
 */
package app.beacon.ui

import app.beacon.LoginModel

private class WaitlistDoneAction(
    private val model: LoginModel,
) : () -> Unit {
    override fun invoke() {
        model.waitlistDone()
    }
}
