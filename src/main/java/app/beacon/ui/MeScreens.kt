package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.beacon.ui.theme.Beacon

/** Text button labels: 決定 (confirm) / やめる (cancel). */
internal val confirmButtonLabel: @Composable RowScope.() -> Unit = { Text("決定") }
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("やめる") }

/**
 * Top-level vals, so each lambda is created once and the same instance is passed on every use.
 */
internal val medalIcon: @Composable () -> Unit = { IconTile(BeaconIcons.medal) }
internal val carIcon: @Composable () -> Unit = { IconTile(BeaconIcons.car) }
internal val infoIcon: @Composable () -> Unit = { IconTile(BeaconIcons.info) }
/**
 * The version shown is this literal, so it changes only when this string is edited.
 */
internal val versionText: @Composable RowScope.() -> Unit = { Muted("1.0.1") }
internal val downloadIcon: @Composable () -> Unit = { IconTile(BeaconIcons.download) }
/**
 * The null content description leaves this icon unlabelled for screen readers; size and tint match
 * chevronIcon.
 */
internal val externalLinkIcon: @Composable RowScope.() -> Unit =
    { Icon(BeaconIcons.external, null, Modifier.size(20.dp), Beacon.colors.inkMuted) }
internal val chevronIcon: @Composable RowScope.() -> Unit =
    { Icon(BeaconIcons.chevron, null, Modifier.size(20.dp), Beacon.colors.inkMuted) }
internal val accountIcon: @Composable () -> Unit = { IconTile(BeaconIcons.account) }
internal val passkeyIcon: @Composable () -> Unit = { IconTile(BeaconIcons.passkey) }
internal val shieldIcon: @Composable () -> Unit = { IconTile(BeaconIcons.shield) }
internal val loginIcon: @Composable () -> Unit = { IconTile(BeaconIcons.login) }
internal val phoneIcon: @Composable () -> Unit = { IconTile(BeaconIcons.phone) }
