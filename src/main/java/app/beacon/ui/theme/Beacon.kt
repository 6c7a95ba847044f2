package app.beacon.ui.theme

import androidx.compose.runtime.Composable

/** Access point for the active [BeaconColors]. */
object Beacon {
    /** The color palette provided by [LocalBeaconColors]. */
    val colors: BeaconColors
        /**
         * A composable getter, readable only during composition, that yields the nearest provided
         * palette.
         */
        @Composable get() = LocalBeaconColors.current

    /** Text styles beyond the Material3 scale. */
    val type: TextStyles get() = beaconTextStyles
}
