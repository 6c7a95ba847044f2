// Stand-in for the Mapbox Maps SDK (compose extension): the Standard style as a solid background by light preset and theme.
package com.mapbox.maps.extension.compose.style.standard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.mapbox.maps.extension.compose.LocalMapView

enum class LightPresetValue { DAY, NIGHT }

enum class ThemeValue { DEFAULT, MONOCHROME }

class StandardStyleConfigurationState {
  var lightPreset by mutableStateOf(LightPresetValue.DAY)
  var theme by mutableStateOf(ThemeValue.DEFAULT)
}

class StandardStyleState {
  val configurationsState = StandardStyleConfigurationState()
}

@Composable
fun rememberStandardStyleState(init: StandardStyleState.() -> Unit = {}): StandardStyleState = remember { StandardStyleState().apply(init) }

@Composable
fun MapboxStandardStyle(standardStyleState: StandardStyleState = rememberStandardStyleState()) {
  val map = LocalMapView.current
  val c = standardStyleState.configurationsState
  val night = c.lightPreset == LightPresetValue.NIGHT
  val color = when (c.theme) {
    ThemeValue.MONOCHROME -> if (night) 0xFF2A2A2C else 0xFFEDEDED
    ThemeValue.DEFAULT -> if (night) 0xFF1D2233 else 0xFFF2EFE9
  }.toInt()
  // Only sets the map view's background colour from the preset and theme, where Mapbox loads the
  // full Standard style with that configuration.
  SideEffect { map.setBackgroundColor(color) }
}
