/*
 * Callback that opens the profile screen for this user summary's id.
 */
package app.beacon.ui

import app.beacon.core.api.models.UserSummary

internal class GroupChatInfoProfile(
    private val nav: Nav,
    private val u: UserSummary,
) : () -> Unit {
    override fun invoke() {
        nav.go(Screen.Profile(u.id))
    }
}
