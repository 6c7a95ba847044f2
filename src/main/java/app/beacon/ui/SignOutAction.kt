/*
 * Holds a LoginModel and calls its signOut each time it is invoked.
 */
package app.beacon.ui

import app.beacon.LoginModel

private class SignOutAction(
    private val model: LoginModel,
) : () -> Unit {
    override fun invoke() {
        model.signOut()
    }
}
