/*
 * Wraps a LoginModel so that invoking it with no arguments signs that model out.
 */
package app.beacon.ui

import app.beacon.LoginModel

/** Method reference to [LoginModel.signOut]. */
private class LogoutAction(private val receiver: LoginModel) : () -> Unit {
    override fun invoke() = receiver.signOut()
}
