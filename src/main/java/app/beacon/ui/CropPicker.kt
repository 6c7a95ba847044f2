/*
 * Lets the user pick an image with the system photo picker, decodes it off the main thread with
 * its long side capped, and shows a full-screen dialog where pinch and drag move the image under a
 * fixed frame. rememberCropPicker returns a launch function, and the decoded bitmap held in state
 * is what opens CropDialog; closing or finishing clears it. During layout the dialog writes the
 * frame rectangle and base scale into CropFrame, and the done button reads them back. crop then
 * maps that frame to source pixels using the same scale and offset the canvas draws with.
 */
package app.beacon.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.BeaconTheme
import app.beacon.ui.theme.Space
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// 画像を選んで、枠に対してゆすってズーム切り出しする。
@Composable
fun rememberCropPicker(
	aspect: Float,
	onCropped: (Bitmap) -> Unit
): () -> Unit {
	val context = LocalContext.current
	val scope = rememberCoroutineScope()
	var picked by remember { mutableStateOf<Bitmap?>(null) }
	val launcher = rememberLauncherForActivityResult(
		ActivityResultContracts.PickVisualMedia()
	) { uri ->
		if (uri != null) scope.launch {
			picked = withContext(Dispatchers.IO) {
				// A failed decode becomes null, so no dialog opens.
				runCatching { decode(context, uri) }.getOrNull()
			}
		}
	}
	// Both callbacks set picked to null, which removes the dialog on the next recomposition.
	picked?.let { bmp ->
		CropDialog(bmp, aspect, onClose = { picked = null }, onDone = {
			picked = null
			onCropped(it)
		})
	}
	// Keyed on the launcher, so the caller gets the same lambda across recompositions.
	return remember(launcher) {
		{ launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
	}
}

// 読み込み時に長辺をこの大きさまで縮める。
private const val MAX_SIDE = 2048f

private fun decode(context: Context, uri: Uri): Bitmap =
	ImageDecoder.decodeBitmap(
		ImageDecoder.createSource(context.contentResolver, uri)
	) { decoder, info, _ ->
		val scale = (MAX_SIDE / max(info.size.width, info.size.height)).coerceAtMost(1f)
		// For a 4000x3000 image the scale is 2048/4000 = 0.512, giving 2048x1536. Smaller images
		// get a scale of 1 and are not enlarged.
		decoder.setTargetSize(
			(info.size.width * scale).toInt(),
			(info.size.height * scale).toInt()
		)
		decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
	}

private const val MAX_ZOOM = 5f
// 枠の外は落とすのではなく濃く沈める。
private const val SHADE = 0.6f

@Composable
private fun CropDialog(
	bitmap: Bitmap,
	aspect: Float,
	onClose: () -> Unit,
	onDone: (Bitmap) -> Unit
) {
	val image = remember(bitmap) { bitmap.asImageBitmap() }
	// zoom is a multiplier on the cover scale and stays between 1 and MAX_ZOOM.
	var zoom by remember { mutableFloatStateOf(1f) }
	// offset is in screen pixels, measured from the position where the image is centered in the
	// canvas.
	var offset by remember { mutableStateOf(Offset.Zero) }
	val geo = remember { CropFrame() }
	// 全画面で使うので既定の幅を外す。
	Dialog(onDismissRequest = onClose, properties = DialogProperties(
		usePlatformDefaultWidth = false
	)) { BeaconTheme(dark = true) {
		Column(
			Modifier.fillMaxSize()
				.background(Beacon.colors.ground)
				.systemBarsPadding()
		) {
			Row(
				Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Space.s1),
				verticalAlignment = Alignment.CenterVertically
			) {
				IconButton48(BeaconIcons.close, "閉じる", Beacon.colors.ink, onClose)
				Spacer(Modifier.weight(1f))
				IconButton48(BeaconIcons.check, "完了", Beacon.colors.ink, {
					// The crop is skipped while the frame is still Rect.Zero.
					if (geo.frame != Rect.Zero) {
						// geo.base * zoom is the same total scale the canvas draws with.
						onDone(crop(bitmap, geo.frame, geo.base * zoom, offset))
					}
				})
			}
			BoxWithConstraints(
				Modifier.weight(1f).fillMaxWidth().clipToBounds()
			) {
				val density = LocalDensity.current
				val padPx = with(density) { Space.s4.toPx() }
				val cw = constraints.maxWidth.toFloat()
				val ch = constraints.maxHeight.toFloat()
				// 枠は上下左右に Space4 の余白を取って中央に置く。
				val frameW = min(cw - padPx * 2, (ch - padPx * 2) * aspect)
				val frameH = frameW / aspect
				val frame = Rect(
					Offset((cw - frameW) / 2f, (ch - frameH) / 2f), Size(frameW, frameH)
				)
				// This is the smallest scale at which the image fills the frame on both axes. For
				// 2048x1536 into 900x900 it is max(0.439, 0.586) = 0.586.
				val coverScale = max(
					frameW / bitmap.width,
					frameH / bitmap.height
				)
				geo.frame = frame
				geo.base = coverScale
				Canvas(
					Modifier.fillMaxSize().pointerInput(bitmap, frameW, frameH) {
						detectTransformGestures { _, pan, g, _ ->
							zoom = (zoom * g).coerceIn(1f, MAX_ZOOM)
							// The offset is clamped after the new zoom is applied, so zooming out
							// pulls the image back over the frame.
							offset = clampOffset(
								bitmap, coverScale, frameW, frameH, offset + pan, zoom
							)
						}
					}
				) {
					val scale = zoom * coverScale
					drawImage(
						image,
						dstOffset = IntOffset(
							(cw / 2f - bitmap.width * scale / 2f + offset.x)
								.roundToInt(),
							(ch / 2f - bitmap.height * scale / 2f + offset.y)
								.roundToInt()
						),
						dstSize = IntSize(
							(bitmap.width * scale).roundToInt(),
							(bitmap.height * scale).roundToInt()
						)
					)
					val outer = Path().apply {
						when (aspect) {
							// Only an aspect of exactly 1 gets an oval frame.
							1f -> addOval(frame)
							else -> addRect(frame)
						}
					}
					drawPath(
						Path().apply {
							// The even-odd fill of the full canvas plus the frame shades
							// everything except the frame.
							fillType = PathFillType.EvenOdd
							addRect(Rect(Offset.Zero, size))
							addPath(outer)
						},
						Color.Black.copy(alpha = SHADE)
					)
					drawPath(
						outer, Color.White,
						style = Stroke(1.dp.toPx())
					)
				}
			}
		}
	} }
}

// ゆすった結果が枠を割らないように、画像が枠を覆い続ける範囲に収める。
private fun clampOffset(
	bitmap: Bitmap, coverScale: Float, frameW: Float, frameH: Float, offset: Offset, zoom: Float
): Offset {
	// This is half of the image's overhang past the frame. With the example above, 2048*0.586 =
	// 1200, so maxX = 150; the height is exactly 900, so maxY = 0.
	val maxX = (bitmap.width * coverScale * zoom - frameW) / 2f
	val maxY = (bitmap.height * coverScale * zoom - frameH) / 2f
	return Offset(
		offset.x.coerceIn(-maxX, maxX),
		offset.y.coerceIn(-maxY, maxY)
	)
}

private fun crop(
	src: Bitmap, frame: Rect, scale: Float, offset: Offset
): Bitmap {
	// 画像の中心から枠中央までの距離を元画像のピクセルに戻す。
	val cx = src.width / 2f - offset.x / scale
	val cy = src.height / 2f - offset.y / scale
	// 900/0.586 rounds to 1536 source pixels.
	val w = (frame.width / scale).roundToInt().coerceIn(1, src.width)
	val h = (frame.height / scale).roundToInt().coerceIn(1, src.height)
	// Clamping keeps the whole w x h rectangle inside the source. In the example l = 768 - 768 =
	// 0.
	val l = (cx - w / 2f).roundToInt().coerceIn(0, src.width - w)
	val t = (cy - h / 2f).roundToInt().coerceIn(0, src.height - h)
	return Bitmap.createBitmap(src, l, t, w, h)
}

