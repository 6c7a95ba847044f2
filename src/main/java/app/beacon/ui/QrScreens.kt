/*
 * Draws the QR invite screen and the safety-number screen. QrScreen switches between MyQr, which
 * shows the user's reusable invite URL as a QR code, and Scanner, which reads codes from the back
 * camera. Scanner decodes camera frames with ZXing on its own thread, then passes each decoded
 * text to onText on the main thread. It keeps scanning until onText returns true, and QrScreen
 * returns true only for invite URLs, which it hands to FriendsModel.openInvite. SafetyScreen loads
 * the safety numbers for one friend and loads them again after the user marks the friend verified.
 */
package app.beacon.ui

import android.Manifest
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas as BitmapCanvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import app.beacon.FriendsModel
import app.beacon.core.Account
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.BeaconTheme
import app.beacon.ui.theme.Space
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

// QRは常時ライト面(白地に濃インク)。
val QrInk = Color(0xFF15202B)
private val QrMuted = Color(0xFF556271)

/**
 * The scan argument only sets the starting tab, because the remembered state has no key; a later
 * recomposition with a different scan value leaves the current tab unchanged.
 */
@Composable
fun QrScreen(m: FriendsModel, nav: Nav, scan: Boolean) {
    BeaconTheme(true) {
        val c = Beacon.colors
        var scanning by remember { mutableStateOf(scan) }
        Column(Modifier.fillMaxSize().background(c.ground).systemBarsPadding()) {
        TopBar(onBack = { nav.back() })
            Column(
                Modifier.padding(horizontal = Space.S6, vertical = Space.S2),
                verticalArrangement = Arrangement.spacedBy(Space.S8),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Segmented passes back the index of the tapped entry, and index 1 is the scan
                // tab.
                Segmented(listOf(null to "自分のQR", null to "スキャン"), if (scanning) 1 else 0) { scanning = it == 1 }

                if (scanning) {
                    // Returning false keeps the scanner reading frames, so a QR code with another
                    // host or a path outside /i/ is ignored and the next frame is decoded as
                    // usual.
                    Scanner(onText = { text ->
                        val u = Uri.parse(text)
                        if (u.host == "qr-invite.example" && u.path?.startsWith("/i/") == true) {
                            // The lambda returns true right after this call, whether or not
                            // openInvite ever calls back, so scanning stops after the first
                            // matching code.
                            m.openInvite(u) { nav.replace(Screen.Profile(it)) }
                            true
                        } else false
                    })
                } else {
                    MyQr(m)
                }

                // The error line sits outside the if, so it shows under both tabs.
                ErrorLine(m.error)
            }
        }
    }
}

/**
 * Shows nothing while m.me is null.
 */
@Composable
private fun MyQr(m: FriendsModel) {
    val c = Beacon.colors
    val me = m.me ?: return
    val ctx = LocalContext.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    var inv by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once each time MyQr enters the composition. If inviteUrl throws,
    // inv stays null: the QR area stays blank and the share and link buttons do nothing.
    LaunchedEffect(Unit) { inv = runCatching { m.inviteUrl(reusable = true) }.getOrNull() }
    val invite = inv
    // For a value shaped like x#y this keeps x; if there is no '#', the whole string is kept.
    val shareUrl = invite?.substringBefore('#') // #は共有しない。共有テキストにも混ぜない
    Column(
        Modifier.width(280.dp).clip(RoundedCornerShape(28.dp)).background(Color.White).padding(Space.S6),
        verticalArrangement = Arrangement.spacedBy(Space.S4),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(232.dp), contentAlignment = Alignment.Center) {
            if (invite != null) {
                // Remembered per invite string, so the code is encoded once per URL and not on
                // every recomposition; the drawn code carries the full invite, fragment included.
                val matrix = remember(invite) { qrMatrix(invite) }
                QrMatrix(matrix, Modifier.fillMaxSize())
            }
            // アバターは盤面の中央に重ねる
            Box(Modifier.size(64.dp).clip(CircleShape).background(Color.White), contentAlignment = Alignment.Center) {
                BeaconTheme(false) {
                    Avatar(me.displayName, m.avatar(me.id, me.avatarUrl), 56.dp)
                }
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(me.displayName, color = QrInk, style = MaterialTheme.typography.titleLarge)
            Text("@${me.handle}", color = QrMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.Top) {
        // Share and link send shareUrl, while save below encodes the full invite.
        ActionButton(BeaconIcons.share, "共有") { shareUrl?.let { shareText(ctx, it) } }
        ActionButton(
            BeaconIcons.link, "リンク",
            onClick = {
                shareUrl?.let {
                    // setClipEntry is a suspend function, so it runs in a coroutine scope tied to
                    // this composition.
                    scope.launch { clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(null, it))) }
                }
            },
        )
        // The icon turns into a check after a successful save and stays that way; a failed save
        // sets saved back to false.
        ActionButton(if (saved) BeaconIcons.check else BeaconIcons.save, "保存") {
            invite?.let { saved = saveQr(ctx, qrMatrix(it)) }
        }
    }
}

/**
 * A requested size of 0x0 gives one matrix bit per QR module. Level H is the highest
 * error-correction level, which leaves room for the avatar drawn over the centre: a 64dp circle on
 * a 232dp board covers under (64/232)², about 7.6%, of the area. MARGIN 0 removes the quiet zone;
 * the white card padding serves on screen, and saveQr draws its own.
 */
fun qrMatrix(text: String): BitMatrix =
    QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
        EncodeHintType.MARGIN to 0,
    ))

/**
 * Uses only the canvas width to size cells and uses that size for both axes, so it expects a
 * square modifier. Example: 232dp across 29 modules gives 8dp cells.
 */
@Composable
fun QrMatrix(matrix: BitMatrix, modifier: Modifier) {
    Canvas(modifier.semantics { contentDescription = "QRコード" }) {
        val cell = size.width / matrix.width
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // Each dark module is a rounded square with a corner radius of 30% of a cell, so
            // neighbouring dark modules show small notches at their shared corners.
            if (matrix[x, y]) drawRoundRect(QrInk, topLeft = Offset(x * cell, y * cell),
                size = Size(cell, cell), cornerRadius = CornerRadius(cell * 0.3f))
        }
    }
}

// QRを1セル16pxの画像にして Pictures/Beacon に保存する。失敗時は false。
private fun saveQr(ctx: Context, matrix: BitMatrix): Boolean = runCatching {
    val cell = 16
    val n = matrix.width + 8 // 余白込み
    // Example: a 29-module matrix gives n = 37 and a 592×592 px image.
    val w = n * cell
    val bmp = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888)
    bmp.eraseColor(Color.White.toArgb())
    val ink = AndroidColor.rgb(21, 32, 43) // QrInk
    val paint = Paint().apply { color = ink }
    val canvas = BitmapCanvas(bmp)
    // Shifting every module by 4 cells leaves a 4-cell white border on each side, which is where
    // the +8 above comes from.
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix[x, y])
        canvas.drawRect(((x + 4) * cell).toFloat(), ((y + 4) * cell).toFloat(),
            ((x + 5) * cell).toFloat(), ((y + 5) * cell).toFloat(), paint)
    // If insert returns null, the !! throws, and runCatching turns that into a false result.
    val uri = ctx.contentResolver.insert(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "beacon-qr.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Beacon")
        },
    )!!
    // use closes the stream even when compress fails. For PNG the quality argument of 100 is
    // ignored, because PNG is lossless.
    ctx.contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    true
}.getOrDefault(false)

@Composable
fun Scanner(onText: (String) -> Boolean) {
    val c = Beacon.colors
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The permission is checked once, at first composition; after that, only the launcher result
    // below updates it.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) }
    val req = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Asks once on entry; if the user refuses, the button below lets them ask again.
    LaunchedEffect(Unit) { if (!granted) req.launch(Manifest.permission.CAMERA) }

    Box(
        Modifier.size(280.dp).clip(RoundedCornerShape(28.dp)).background(c.surfaceContainer),
        contentAlignment = Alignment.Center,
    ) {
        if (!granted) {
            PillButton(BeaconIcons.camera, "カメラを許可") { req.launch(Manifest.permission.CAMERA) }
        } else {
            // Remembered so that one analysis thread lives through recompositions; it is shut down
            // in onDispose.
            val exec = remember { Executors.newSingleThreadExecutor() }
            // The analyzer thread reads this to skip frames, and only the main thread sets it.
            var done by remember { mutableStateOf(false) }
            // Leaving the composition stops the analysis thread and unbinds the camera: at once when it is had, so that
            // a Scanner replacing this one binds after it; else once it is had.
            DisposableEffect(Unit) {
                onDispose {
                    exec.shutdown()
                    ProcessCameraProvider.getInstance(ctx).let { f ->
                        if (f.isDone) f.get().unbindAll() else f.addListener({ f.get().unbindAll() }, ContextCompat.getMainExecutor(ctx))
                    }
                }
            }
            // The factory runs once, when the view is created, so the camera is bound once per
            // PreviewView.
            AndroidView(
                factory = { context ->
                    val view = PreviewView(context)
                    val future = ProcessCameraProvider.getInstance(context)
                    future.addListener({
                        val provider = future.get()
                        val preview = Preview.Builder().build().also {
                            it.setSurfaceProvider(view.surfaceProvider)
                        }
                        val reader = QRCodeReader()
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                        analysis.setAnalyzer(exec) { proxy ->
                            proxy.use { img ->
                                if (done) return@use
                                // Plane 0 is the luminance plane, which is all ZXing needs. Its
                                // rows can be padded, so rowStride is the data width and the
                                // source is cropped to img.width. Example: width 640 with
                                // rowStride 704 gives a 704-wide buffer read from column 0 for 640
                                // columns.
                                val plane = img.planes[0]
                                val bytes = ByteArray(plane.buffer.remaining())
                                plane.buffer.get(bytes)
                                val src = PlanarYUVLuminanceSource(bytes, plane.rowStride, img.height,
                                    0, 0, img.width, img.height, false)
                                // decode throws when a frame has no readable code; that becomes
                                // null, and the frame is dropped.
                                val text = runCatching {
                                    reader.decode(BinaryBitmap(HybridBinarizer(src))).text
                                }.getOrNull() ?: return@use
                                // onText が true を返したときだけ読み取りを止める
                                ContextCompat.getMainExecutor(context).execute {
                                    // Running this on the main thread means only that thread
                                    // writes done. The !done check drops results already posted
                                    // before the first accepted one; for example, if two frames
                                    // decode one after the other and the first is accepted, the
                                    // second never reaches onText.
                                    if (!done && onText(text)) done = true
                                }
                            }
                        }
                        // Clears any earlier binding before binding preview and analysis to the
                        // composition's lifecycle owner.
                        provider.unbindAll()
                        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                    }, ContextCompat.getMainExecutor(context))
                    view
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
fun SafetyScreen(m: FriendsModel, nav: Nav, id: String) {
    val c = Beacon.colors
    // Stays null until m.safety returns; until then only the top bar is shown.
    var st by remember { mutableStateOf<FriendsModel.Safety?>(null) }
    // A counter used only as an effect key; incrementing it makes the effect fetch the safety
    // state again.
    var tick by remember { mutableStateOf(0) }
    LaunchedEffect(id, tick) { st = m.safety(id) }
    // The friend's avatar and hint appear only when the loaded profile has this id.
    val friend = m.profile?.takeIf { it.id == id }
    val me = m.me
    Column(Modifier.fillMaxSize().background(c.surface).systemBarsPadding()) {
        TopBar("安全番号", onBack = { nav.back() })
        val s = st ?: return@Column
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Space.S6, vertical = Space.S4),
            verticalArrangement = Arrangement.spacedBy(Space.S6),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.S3), verticalAlignment = Alignment.CenterVertically) {
                if (me != null) Avatar(me.displayName, m.avatar(me.id, me.avatarUrl), 56.dp)
                IconTile(BeaconIcons.swap)
                if (friend != null) Avatar(friend.displayName, m.avatar(friend.id, friend.avatar), 56.dp)
            }

            TrustBadge(s.trust)

            // ブロック全体を1つの読み上げ単位にする
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(c.surfaceContainer)
                    .padding(horizontal = Space.S4, vertical = 20.dp)
                    .semantics { contentDescription = "安全番号 " + s.numbers.joinToString(" ") },
                verticalArrangement = Arrangement.spacedBy(Space.S1),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each cell has weight 1f, so full rows line up in four columns. A short last row
                // spreads its width over fewer cells: 10 numbers give rows of 4, 4 and 2, and the
                // last two cells each take half the width.
                s.numbers.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        row.forEach {
                            Text(it, color = c.ink, fontSize = 20.sp, fontWeight = FontWeight.Medium,
                                letterSpacing = 1.sp, textAlign = TextAlign.Center,
                                modifier = Modifier.weight(1f))
                        }
                    }
                }
            }

            if (friend != null) {
                Text("${friend.displayName}の画面にも同じ番号が出ていれば大丈夫",
                    color = c.inkMuted, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium)
            }

            Column(verticalArrangement = Arrangement.spacedBy(Space.S3),
                horizontalAlignment = Alignment.Start) {
                PrimaryButton(BeaconIcons.scan, "QRで確認") { nav.go(Screen.Qr(scan = true)) }
                // Once the trust is VERIFIED, the confirm button disappears.
                if (s.trust != Account.Trust.VERIFIED) {
                    PillButton(BeaconIcons.check, "確認完了", Modifier.fillMaxWidth(), tonal = true) {
                        // Passes the key from the loaded state, then bumps tick so the state and
                        // badge are fetched again.
                        m.markVerified(id, s.key)
                        tick++
                    }
                }
            }
        }
    }
}

@Composable
private fun TrustBadge(t: Account.Trust) {
    val c = Beacon.colors
    // when used as an expression must cover every Trust value, so adding a new value stops this
    // from compiling until it is given a badge.
    val (icon, label, color) = when (t) {
        Account.Trust.UNVERIFIED -> Triple(BeaconIcons.privacy, "未確認", c.inkMuted)
        Account.Trust.VERIFIED -> Triple(BeaconIcons.check, "確認済み", c.free)
        Account.Trust.CHANGED -> Triple(BeaconIcons.warning, "鍵が変わりました", c.danger)
    }
    Row(
        Modifier.height(28.dp).clip(RoundedCornerShape(8.dp)).background(c.surfaceContainer)
            .padding(horizontal = Space.S3),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label next to it is read instead.
        Icon(icon, null, Modifier.size(16.dp), color)
        Text(label, color = color, style = MaterialTheme.typography.labelLarge)
    }
}
