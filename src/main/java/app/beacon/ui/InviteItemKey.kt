/*
 * Maps an index to the key of items[index]. An index outside the list throws.
 */
package app.beacon.ui

import app.beacon.core.api.models.SignupInvite

private class InviteItemKey(
    private val key: (SignupInvite) -> Any,
    private val items: List<SignupInvite>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
