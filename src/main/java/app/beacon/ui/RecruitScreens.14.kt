package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.core.api.models.Recruitment

// Leading content of a recruit row: a kind tile for ride offers, the host's avatar otherwise.
@Composable
internal fun recRowIcon(recruitment: Recruitment, model: FriendsModel) =
    if (recruitment.kind == Recruitment.Kind.OFFER_RIDE)
        /**
         * Every non-ride kind takes the avatar branch below, which passes no availability,
         * so a recruit row never shows the host's presence.
         */
        KindTile(true)
    else
        Avatar(
            recruitment.host.displayName,
            model.avatar(recruitment.host.id, recruitment.host.avatar),
            40.dp,
        )

// Subtitle of a recruit row; falls back to the start text when no text is given.
@Composable
internal fun RowScope.recRowSubtitle(s: String?, recruitment: Recruitment) = Muted(s ?: startText(recruitment))
