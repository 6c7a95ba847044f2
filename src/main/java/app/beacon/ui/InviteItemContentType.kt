/*
 * Turns a per-invite content-type lambda into an index-based one by looking up items[index].
 */
package app.beacon.ui

import app.beacon.core.api.models.SignupInvite

private class InviteItemContentType(
    private val contentType: (SignupInvite) -> Any?,
    private val items: List<SignupInvite>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
