package app.beacon.ui

import androidx.compose.ui.geometry.Rect

/** Mutable geometry holder. */
internal class Geo(
    var frame: Rect = Rect.Zero,
    var base: Float = 1f,
)
