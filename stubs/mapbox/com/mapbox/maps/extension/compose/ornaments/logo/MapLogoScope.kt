// Stand-in for the Mapbox Maps SDK (compose extension): the logo slot's scope, drawing a plain text logo.
package com.mapbox.maps.extension.compose.ornaments.logo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MapLogoScope internal constructor(private val box: BoxScope) {
  @Composable
  fun Logo(modifier: Modifier = Modifier, contentPadding: PaddingValues = PaddingValues(4.dp)) = with(box) {
    // Draws the word as plain gray text, where Mapbox draws its logo image.
    BasicText("mapbox", modifier.align(Alignment.BottomStart).padding(contentPadding), TextStyle(Color.Gray, 12.sp))
  }
}
