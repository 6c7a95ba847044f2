package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import app.beacon.FriendsModel
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

/**
 * official defaults to false, so callers that omit it get the full layout with the privacy and
 * block rows.
 */
@Composable
fun SettingsScreen(nav: Nav, official: Boolean = false) {
    // Background comes before systemBarsPadding, so the surface colour also fills behind the
    // system bars while the rows stay inside them.
    Column(Modifier.fillMaxSize().background(Beacon.colors.surface).systemBarsPadding()) {
        TopBar("設定", onBack = { nav.back() })
        // 公式アカウントはプロフィール編集を持ち、プライバシーとブロックの項目は出さない。
        if (official) {
            SettingsRow(BeaconIcons.edit, "プロフィール") { nav.go(Screen.ProfileEdit) }
        }
        SettingsRow(BeaconIcons.account, "アカウント") { nav.go(Screen.SettingsDetail(SettingsKind.ACCOUNT)) }
        SettingsRow(BeaconIcons.phone, "端末") { nav.go(Screen.SettingsDetail(SettingsKind.DEVICES)) }
        SettingsRow(BeaconIcons.bell, "通知") { nav.go(Screen.SettingsDetail(SettingsKind.NOTIFY)) }
        if (!official) {
            Divider(Modifier.padding(horizontal = Space.s4, vertical = Space.s2))
            SettingsRow(BeaconIcons.privacy, "プライバシー") { nav.go(Screen.SettingsDetail(SettingsKind.PRIVACY)) }
            SettingsRow(BeaconIcons.block, "ブロック") { nav.go(Screen.SettingsDetail(SettingsKind.BLOCKS)) }
        }
        // This divider is always drawn, so official accounts get a single divider before About and
        // others get two.
        Divider(Modifier.padding(horizontal = Space.s4, vertical = Space.s2))
        SettingsRow(BeaconIcons.info, "このアプリについて") { nav.go(Screen.SettingsDetail(SettingsKind.ABOUT)) }
    }
}

// このアプリについて: バージョン表示、更新の確認、規約などへのリンク。
@Composable
private fun About(m: FriendsModel) {
    ListRow(
        title = "バージョン",
        height = 64.dp,
        leading = { Icon(BeaconIcons.info, null, tint = Beacon.colors.ink) },
        trailing = { Muted(focusedVersionName(LocalContext.current)) },
    )
    ListRow(
        title = "更新を確認",
        height = 64.dp,
        onClick = { m.checkUpdate() },
        leading = { Icon(BeaconIcons.info, null, tint = Beacon.colors.ink) },
        trailing = {
            // 最新のときだけ「最新」を控えめに出す。
            if (m.upToDate) Muted("最新")
        },
    )
    LinkRow(BeaconIcons.document, "利用規約", "https://app.example/terms")
    LinkRow(BeaconIcons.privacy, "プライバシーポリシー", "https://app.example/privacy")
    LinkRow(BeaconIcons.mail, "問い合わせ", "mailto:support@app.example")
}
