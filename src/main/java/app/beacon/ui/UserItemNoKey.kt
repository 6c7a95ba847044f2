/*
 * Default contentType that returns null for every user, so all rows share one type.
 */
package app.beacon.ui

import app.beacon.core.api.models.UserSummary

// items(...) の既定 contentType：常に null。
internal object UserItemNoKey : Function1<UserSummary, Any?> {
    override fun invoke(u: UserSummary): Any? = null
}
