/*
 * Holds two fixed palettes of app colour tokens, a composition local that carries the active
 * palette, and a mapping from a palette onto a Material3 ColorScheme. Theme code picks one
 * palette, provides it through the local and hands the mapped scheme to MaterialTheme, so custom
 * tokens and Material components draw from the same values. Tokens with no Material slot, such as
 * ride, official, the free, busy and sleep fills and the map colours, reach the UI only through
 * the local.
 */
package app.beacon.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Beacon's colour tokens; the palettes below pass them in this order. */
@Immutable
class BeaconColors(
    val ground: Color, val surface: Color, val surfaceContainer: Color,
    val ink: Color, val inkMuted: Color, val outline: Color, val outlineStrong: Color,
    val primary: Color, val onPrimary: Color, val primaryContainer: Color, val onPrimaryContainer: Color,
    val beacon: Color, val ride: Color, val rideInk: Color, val rideContainer: Color,
    val official: Color, val onOfficial: Color, val officialContainer: Color, val onOfficialContainer: Color,
    val free: Color, val freeFill: Color, val onFreeFill: Color,
    val busyFill: Color, val onBusyFill: Color, val sleepFill: Color, val onSleepFill: Color,
    val danger: Color, val onDanger: Color, val dangerContainer: Color, val onDangerContainer: Color,
    val successContainer: Color, val onSuccessContainer: Color,
    val inverseSurface: Color, val mapLand: Color, val mapWater: Color, val mapRoad: Color, val mapPark: Color,
)

/**
 * Arguments are positional and every parameter is a Color, so each value fills the constructor
 * slot at the same index; a swapped pair still compiles and just recolours two tokens. The line
 * breaks do not follow the constructor's grouping, so find a token by counting its position.
 */
val LightBeaconColors = BeaconColors(
    Color(0xFFFAFCFE), Color(0xFFFFFFFF),
    Color(0xFFF1F5F9), Color(0xFF15202B),
    Color(0xFF556271), Color(0xFFDCE2E8), Color(0xFF7A8796),
    Color(0xFF006A9E), Color(0xFFFFFFFF), Color(0xFFCDEBFA),
    Color(0xFF00344F), Color(0xFF4CB8F0),
    Color(0xFFF07F2A), Color(0xFF9A4500),
    Color(0xFFFFE3CC), Color(0xFF6B4FD8),
    Color(0xFFFFFFFF), Color(0xFFECE6FF),
    Color(0xFF3A2A8A), Color(0xFF2E8B57),
    Color(0xFF1F7A47), Color(0xFFFFFFFF), Color(0xFF9C3D8C),
    Color(0xFFFFFFFF), Color(0xFF3F4FA8), Color(0xFFFFFFFF),
    Color(0xFFBA1A1A), Color(0xFFFFFFFF), Color(0xFFFFE0DD),
    Color(0xFF93000A), Color(0xFFDDF3E6), Color(0xFF1F5E3B),
    Color(0xFF0E1626), Color(0xFFEEF1F3), Color(0xFFE3E7EB),
    Color(0xFFFFFFFF), Color(0xFFDDE8DF)
)

/**
 * Uses the same positional order as the light palette, so a token added or moved must go to the
 * same index in both palettes.
 */
val DarkBeaconColors = BeaconColors(
    Color(0xFF0E1626), Color(0xFF1C2940), Color(0xFF172236),
    Color(0xFFE8EEF6), Color(0xFF9AA9BC), Color(0xFF2C3B53),
    Color(0xFF7F90A8), Color(0xFF7CCBF5), Color(0xFF00314C),
    Color(0xFF0F4A6B), Color(0xFFCDEBFA), Color(0xFF5CC6FF),
    Color(0xFFFF9A4D), Color(0xFFFFB27A),
    Color(0xFF4A2A12), Color(0xFFC4B5FF),
    Color(0xFF2A1A70), Color(0xFF3A2A8A), Color(0xFFECE6FF),
    Color(0xFF5FD08F), Color(0xFF5FD08F), Color(0xFF00391F),
    Color(0xFFF0A3E4), Color(0xFF3A0A33), Color(0xFFA9B5FF),
    Color(0xFF0E1A5C), Color(0xFFFFB4AB), Color(0xFF690005),
    Color(0xFF93000A), Color(0xFFFFDAD6), Color(0xFF1F5E3B),
    Color(0xFFDDF3E6), Color(0xFF243A5E), Color(0xFF121D30),
    Color(0xFF18263C), Color(0xFF24344D), Color(0xFF14281F)
)

/**
 * Readers outside any provider get the light palette. Being static, a newly provided palette
 * recomposes the whole provided subtree rather than only the readers.
 */
val LocalBeaconColors = staticCompositionLocalOf { LightBeaconColors }

/**
 * Maps the Beacon tokens onto the Material3 color scheme slots. Slots not listed here keep the
 * stock light or dark defaults.
 */
fun BeaconColors.toColorScheme(dark: Boolean): ColorScheme {
    // The four surfaceContainer levels all collapse to one token, so Material components that pick
    // a different level still render the same fill. A transparent surfaceTint turns off the
    // elevation tint over surfaces, and the strong outline token becomes Material's main outline.
    return (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,

        background = ground,
        onBackground = ink,
        surface = surface,
        onSurface = ink,
        onSurfaceVariant = inkMuted,
        surfaceVariant = surfaceContainer,
        surfaceTint = Color.Transparent,

        surfaceContainerLowest = surface,
        surfaceContainerLow = surfaceContainer,
        surfaceContainer = surfaceContainer,
        surfaceContainerHigh = surfaceContainer,
        surfaceContainerHighest = surfaceContainer,

        outline = outlineStrong,
        outlineVariant = outline,
        error = danger,
    )
}
