package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.core.api.models.Availability
import app.beacon.core.api.models.AvailabilityValue
import app.beacon.core.api.models.Me
import app.beacon.ui.theme.BeaconColors
import app.beacon.ui.theme.Space

/**
 * プロフィールシート:
 * - ヘッダのタップでプロフィールへ
 * - 状態セレクタ + 「いつまで」
 * - メニューは編集→QR→招待→設定
 */
@Composable
internal fun ColumnScope.MeSheetContent(
    dismiss: () -> Unit,
    nav: Nav,
    me: Me,
    model: FriendsModel,
    value: AvailabilityValue?,
    colors: BeaconColors,
    picker: MutableState<Boolean>,
) {
    // The navigation-bar inset is applied after the fixed bottom padding, so the menu stays above
    // the system bar.
    Column(
        modifier = Modifier.padding(horizontal = Space.s6).padding(bottom = Space.s6).navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // ヘッダ: アバター+名前+@handle をタップでプロフィールへ
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable { sheetGo(dismiss, nav, Screen.Profile(me.id)) },
            horizontalArrangement = Arrangement.spacedBy(Space.s4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(
                me.displayName,
                model.avatar(me.id, me.avatarUrl),
                size = 56.dp,
                availability = value?.status?.let { Availability(it.toAvailability(), value.until ?: 0L) },
            )
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(me.displayName, style = MaterialTheme.typography.titleLarge, color = colors.ink, maxLines = 1)
                Muted("@${me.handle}")
            }
            Icon(BeaconIcons.chevron, null, Modifier.size(20.dp), tint = colors.inkMuted)
        }

        // 状態セレクタ(選択で直接送信)
        Row(
            modifier = Modifier.semantics { contentDescription = "状態" },
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
            verticalAlignment = Alignment.Top,
        ) {
            // One card per Status entry, each with weight 1f, so the cards split the row width
            // equally and more entries make each card narrower.
            AvailabilityValue.Status.entries.forEach { status ->
                val s = status.toAvailability()
                // With no value, no card is active.
                val active = value?.status == status
                val fill = stateFill(s)
                Column(
                    modifier = Modifier.weight(1f).height(96.dp).clip(RoundedCornerShape(20.dp))
                        .background(if (active) colors.surface else colors.surfaceContainer)
                        .then(
                            if (active) Modifier.border(2.dp, fill, RoundedCornerShape(20.dp))
                            else Modifier,
                        )
                        .clickable(role = Role.RadioButton) { sheetPickStatus(active, model, status, value) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(Space.s2, Alignment.CenterVertically),
                ) {
                    Box(
                        modifier = Modifier.size(40.dp).clip(CircleShape).background(fill),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(stateIcon(s), null, Modifier.size(20.dp), tint = stateOn(s))
                    }
                    Text(stateLabel(s), style = MaterialTheme.typography.labelLarge, color = colors.ink)
                }
            }
        }

        // いつまで: プリセット(1時間/今日中)、それ以外の時刻、ピッカー
        Column(
            verticalArrangement = Arrangement.spacedBy(Space.s2),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("いつまで", style = MaterialTheme.typography.labelMedium, color = colors.inkMuted)
            val until = value?.until
            // 1時間後の前後90の幅を「1時間」とみなす
            val is1h = until != null && until >= hoursLater(1) - 90 && until <= hoursLater(1) + 90
            // Exact equality, so an until that differs from endOfToday() at all is shown as the
            // custom-time chip instead.
            val isEod = until != null && until == endOfToday()
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
                verticalAlignment = Alignment.Top,
            ) {
                // hoursLater(1) is evaluated again on tap, so the value sent is one hour from the
                // tap, not from the last render. is1h uses a ±90 window because this value moves
                // with every recomposition and an exact match would rarely hold.
                Chip("1時間", active = is1h) { sheetPickUntil(value, model, hoursLater(1)) }
                Chip("今日中", active = isEod) { sheetPickUntil(value, model, endOfToday()) }
                // The custom chip appears only when until is set and matches neither preset. It is
                // always drawn active, and tapping it opens the picker rather than sending a
                // value.
                if (until != null && !is1h && !isEod) {
                    Chip(timeText(until), active = true) { sheetSetFlag(picker, true) }
                }
                // The clock chip is always present, so a custom time can be chosen even while a
                // preset is active.
                Chip(null, false, BeaconIcons.clock) { sheetSetFlag(picker, true) }
            }
        }

        // エラーはインラインで表示
        ErrorLine(model.error)

        // メニュー + セパレータ
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Divider(Modifier.padding(bottom = Space.s2))
            MenuRow(
                BeaconIcons.edit,
                "プロフィールを編集",
            ) { sheetGo(dismiss, nav, Screen.ProfileEdit) }
            MenuRow(BeaconIcons.qr, "QRコード") { sheetGo(dismiss, nav, Screen.Qr(false)) }
            InviteRow(model, "招待", false) { sheetGo(dismiss, nav, Screen.Invites) }
            MenuRow(BeaconIcons.gear, "設定") { sheetGo(dismiss, nav, Screen.Settings) }
        }
    }
}
