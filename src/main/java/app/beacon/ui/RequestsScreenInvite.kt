/*
 * Shares the model's invite URL as text; if fetching it throws, nothing is shared.
 */
package app.beacon.ui

import android.content.Context

import app.beacon.FriendsModel

internal suspend fun shareInviteUrl(model: FriendsModel, context: Context) {
    runCatching { model.inviteUrl(false) }.onSuccess { shareText(context, it) }
}
