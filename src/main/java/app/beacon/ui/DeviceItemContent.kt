/*
 * Draws one row of the device list, taking the device from items by index. The trailing slot shows
 * a label for the current device, an approve button for an unapproved device, or a revoke button
 * otherwise; both buttons pass the device id to the model.
 */
package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import app.beacon.FriendsModel
import app.beacon.core.api.models.Device

internal class DeviceItemContent(
    private val items: List<Device>,
    private val model: FriendsModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // 端末一覧の 1 行。この端末・承認待ち・外すボタンのいずれかを右端に出す。
        val d: Device = items[index]
        // Current is checked first, so the current device never gets a button. A null approved
        // counts as not yet approved.
        ListRow(
            title = d.deviceName,
            height = 64.dp,
            leading = { Icon(BeaconIcons.phone, contentDescription = null) },
            trailing = {
                if (d.current == true) Muted("この端末")
                else if (d.approved != true) { Muted("承認待ち"); RoundButton(BeaconIcons.check, "承認する", 0) { model.approve(d.id) } }
                else {
                    val close = BeaconIcons.close
                    // Keyed on model and d, so the same click handler is kept across
                    // recompositions until either changes.
                    val onClick = remember(model, d) { { model.revoke(d.id) } }
                    RoundButton(close, "外す", 1, onClick)
                }
            },
        )
    }
}
