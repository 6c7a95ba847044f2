// Stand-in for the Mapbox Maps SDK (compose extension): the attribution slot's scope, drawing a plain info mark.
package com.mapbox.maps.extension.compose.ornaments.attribution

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

class MapAttributionScope internal constructor(private val box: BoxScope) {
  @Composable
  fun Attribution(modifier: Modifier = Modifier, contentPadding: PaddingValues = PaddingValues(4.dp)) = with(box) {
    // Draws a gray text mark that ignores clicks, whereas the Mapbox attribution button opens an
    // attribution dialog.
    BasicText("ⓘ", modifier.align(Alignment.BottomEnd).padding(contentPadding), TextStyle(Color.Gray, 12.sp))
  }
}
