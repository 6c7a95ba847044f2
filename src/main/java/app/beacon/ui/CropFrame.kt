package app.beacon.ui

import androidx.compose.ui.geometry.Rect

/** Mutable geometry holder. */
// レイアウトで求めた枠と基準倍率を完了ボタンへ渡す。
internal class CropFrame(
    var frame: Rect = Rect.Zero,
    var base: Float = 1f,
)
