package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once with this object and shared by every caller.
 */
internal object ComposableSingletonsNotifySettingsKt {

	val clockIcon1: @Composable () -> Unit = {
			IconTile(BeaconIcons.clock)
		}
	/**
	 * A separate instance with the same body as clockIcon1.
	 */
	val clockIcon2: @Composable () -> Unit = {
			IconTile(BeaconIcons.clock)
		}
	val confirmTextButton:
			@Composable
			RowScope.() -> Unit =
		{
				Text("決定")
		}
	val cancelTextButton:
			@Composable
			RowScope.() -> Unit =
		{
				Text("やめる")
		}
}
