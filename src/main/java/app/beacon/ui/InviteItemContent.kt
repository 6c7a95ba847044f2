/*
 * Draws one invite row in one of two forms. Once usedBy is set, it shows the registrant's avatar,
 * name and signup day. Otherwise it shows the formatted invite code with its expiry day, plus
 * share and revoke buttons that hand off to shareText and FriendsModel.
 */
package app.beacon.ui

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.core.api.models.SignupInvite
import app.beacon.ui.theme.Beacon

/**
 * Row content for the invite list.
 */
@Composable
internal fun InviteItemContent(
    invite: SignupInvite,
    context: Context,
    model: FriendsModel,
) {
    // Reading usedBy into a local lets the null check smart-cast it for the used branch.
    val usedBy = invite.usedBy
    if (usedBy != null) {
        ListRow(
            usedBy.name,
            64.dp,
            leading = { Avatar(usedBy.name, null, 40.dp) },
            trailing = { Muted("${day(usedBy.at)}に登録") },
        )
    } else {
        ListRow(
            inviteCode(invite.code),
            64.dp,
            leading = {
                Icon(
                    BeaconIcons.login,
                    null,
                    modifier = Modifier.size(22.dp),
                    tint = Beacon.colors.inkMuted,
                )
            },
            trailing = {
                Muted("${day(invite.expiresAt)}まで")
                RoundButton(BeaconIcons.share, "共有", 2) {
                    // Shares the full invite link rather than the formatted code shown as the row
                    // title.
                    shareText(context, invite.link)
                }
                RoundButton(BeaconIcons.close, "取り消し", 1) {
                    // Revokes by the raw code, not the formatted title text.
                    model.revokeSignupInvite(invite.code)
                }
            },
        )
    }
}
