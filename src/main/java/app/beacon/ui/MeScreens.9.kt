package app.beacon.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.beacon.FriendsModel
import app.beacon.LoginModel
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

/** Pick which settings item [SettingsDetailScreen] renders. */
enum class SettingsKind { ACCOUNT, DEVICES, NOTIFY, PRIVACY, BLOCKS, ABOUT }

/* ── 設定 詳細 ──
 * アカウント / 端末 / 通知 / プライバシー / ブロック / このアプリ について。 */

@Composable
fun SettingsDetailScreen(login: LoginModel, nav: Nav, kind: SettingsKind) {
    val c = Beacon.colors
    val f = login.friends

    val title = when (kind) {
        SettingsKind.ACCOUNT -> "アカウント"
        SettingsKind.DEVICES -> "端末"
        SettingsKind.NOTIFY -> "通知"
        SettingsKind.PRIVACY -> "プライバシー"
        SettingsKind.BLOCKS -> "ブロック"
        SettingsKind.ABOUT -> "このアプリについて"
    }

    // 新しい kind に切り替わるたびに、その画面を埋める分を取ってくる
    LaunchedEffect(kind) {
        // NOTIFY and PRIVACY both read settings, so they share one load. ABOUT and ACCOUNT fetch
        // nothing. A new kind cancels the previous load before starting its own.
        when (kind) {
            SettingsKind.DEVICES -> f.loadDevices()
            SettingsKind.PRIVACY, SettingsKind.NOTIFY -> f.loadSettings()
            SettingsKind.BLOCKS -> f.loadBlocks()
            SettingsKind.ABOUT, SettingsKind.ACCOUNT -> Unit
        }
    }

    Column(
        Modifier.fillMaxSize().background(c.surface).systemBarsPadding(),
    ) {
        TopBar(title, onBack = nav::back)
        when (kind) {
            SettingsKind.ACCOUNT -> {
                // Account rows render only after me is loaded. Sign-out below stays visible either
                // way.
                f.me?.let { me ->
                    ListRow("@${me.handle}", height = 64.dp, leading = { Icon(BeaconIcons.friends, null, Modifier.size(20.dp)) })
                    ListRow("パスキー", onClick = { nav.go(Screen.Passkeys) }, height = 64.dp, leading = { Icon(BeaconIcons.passkey, null, Modifier.size(20.dp)) }, trailing = { Icon(BeaconIcons.chevron, null, Modifier.size(20.dp), tint = c.inkMuted) })
                    // Once TOTP is registered the row gets no click handler and shows "登録済み", so
                    // setup cannot be re-entered from here.
                    ListRow("認証アプリ", onClick = if (me.totp) null else { { nav.go(Screen.TotpSetup) } }, height = 64.dp, leading = { Icon(BeaconIcons.shield, null, Modifier.size(20.dp)) }, trailing = { if (me.totp) Muted("登録済み") })
                }
                ListRow("ログアウト", onClick = { login.signOut() }, height = 64.dp, leading = { Icon(BeaconIcons.chevron, null, Modifier.size(20.dp)) })
            }
            SettingsKind.DEVICES -> LazyColumn {
                // Keyed by id so rows keep their identity when a revoke removes one. The current
                // device never gets a revoke button.
                items(f.devices, key = { it.id }) { d ->
                    ListRow(
                        d.name + (if (d.current) "・このデバイス" else ""),
                        height = 64.dp,
                        leading = { Muted("・ ${relative(d.last_seen)}") },
                        trailing = if (d.current) null else {{ TextButton(onClick = { f.revoke(d.id) }) { Text("失効する", color = c.danger) } }},
                    )
                }
            }
            SettingsKind.NOTIFY -> {
                val s = f.settings
                // Nothing renders until settings arrive. The notification list can outgrow the
                // screen, hence the scroll.
                if (s != null) Column(Modifier.verticalScroll(rememberScrollState())) {
                    NotifySettings(f, s)
                }
            }
            SettingsKind.PRIVACY -> {
                f.settings?.let { s ->
                    SwitchRow(BeaconIcons.friends, "おすすめに表示", s.suggestable, { f.suggestable = it })
                }
            }
            SettingsKind.BLOCKS -> LazyColumn {
                items(f.blocks.blocks, key = { it.id }) { b ->
                    ListRow("@${b.handle} / ${b.display_name}", height = 64.dp, trailing = {
                        TextButton(onClick = { f.unblock(b.id) }) { Text("解除", color = c.primary) }
                    })
                }
            }
            SettingsKind.ABOUT -> About(f)
        }
        // Sits below every kind, so a failed load or action on any page shows here.
        Box(Modifier.padding(Space.s4)) { ErrorLine(f.error) }
    }
}

@Composable
private fun About(f: FriendsModel) {
    val c = Beacon.colors
    val ctx = androidx.compose.ui.platform.LocalContext.current
    Column(Modifier.fillMaxSize().padding(Space.s4), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(Space.s8))
        Icon(BeaconIcons.beacon, null, Modifier.size(48.dp), tint = c.primary)
        Spacer(Modifier.height(Space.s3))
        Text("Beacon", style = Beacon.type.heading, color = c.ink)
        Muted("v" + focusedVersionName(ctx))
        Spacer(Modifier.height(Space.s6))
        Links(f)
    }
}

@Composable private fun Links(f: FriendsModel) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val c = Beacon.colors
    ListRow("オープンソースライセンス", height = 64.dp, trailing = { Muted("Apache-2.0") })
    ListRow("Signal Foundation への寄付", height = 64.dp, onClick = { f.openDonate(ctx) })
    // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, which is
    // why it is added here.
    ListRow("ソースコード", height = 64.dp, onClick = {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://source.example/beacon")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }, trailing = { Icon(BeaconIcons.chevron, null, Modifier.size(20.dp), tint = c.inkMuted) })
}

/** manifest の versionName を読む（取れなければ空）。 */
private fun focusedVersionName(ctx: android.content.Context): String = try {
    // versionName may be null, and any lookup failure also yields an empty string, so the label
    // then shows "v" alone.
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
} catch (_: Exception) { "" }
