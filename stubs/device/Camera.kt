// Stand-in for the device's camera (CameraX provider): a bound ImageAnalysis gets frames made from a picture.
package beacon.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

/** Keeps the analyzer that the camera stand-in feeds. */
@Implements(ImageAnalysis::class)
class ShadowImageAnalysis {
    @Volatile var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null

    @Implementation fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) { this.analyzer = executor to analyzer }
    @Implementation fun clearAnalyzer() { analyzer = null }
}

/** Hands out the stand-in camera's one provider at once: there is no camera service to start. */
@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion")
class ShadowProcessCameraProviderCompanion {
    private val provider by lazy { Shadow.newInstanceOf(ProcessCameraProvider::class.java) }
    @Implementation fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(provider)
}

/** Until unbound or the owner ends, each bound ImageAnalysis gets a frame of [picture] ten times a second. */
@Implements(ProcessCameraProvider::class)
class ShadowProcessCameraProvider {
    companion object {
        /** What the camera sees; null shows nothing. */
        @Volatile var picture: Bitmap? = null
        /** Whether use cases are bound: from bindToLifecycle until unbindAll. */
        @Volatile var bound = false
    }

    @Volatile private var binding = 0

    @Implementation fun unbindAll() { binding++; bound = false }

    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
        val feeds = useCases.filterIsInstance<ImageAnalysis>().map { Shadow.extract<ShadowImageAnalysis>(it) }
        val mine = binding
        bound = true
        thread(isDaemon = true, name = "camera-stand-in") {
            while (binding == mine && owner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                Thread.sleep(100)
                val p = picture ?: continue
                try {
                    feeds.forEach { f -> f.analyzer?.let { (e, a) -> e.execute { a.analyze(Frame(p)) } } }
                } catch (_: RejectedExecutionException) { return@thread }
            }
        }
        return null
    }

    /** A grey (Y plane) frame of the picture. */
    private class Frame(b: Bitmap) : ImageProxy {
        private val w = b.width
        private val h = b.height
        private val y = IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
            .let { px -> ByteBuffer.wrap(ByteArray(px.size) { ((Color.red(px[it]) * 299 + Color.green(px[it]) * 587 + Color.blue(px[it]) * 114) / 1000).toByte() }) }
        private var crop = Rect(0, 0, w, h)

        override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = y
        })
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
        override fun getImageInfo(): ImageInfo = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, 0, Matrix(), 0)
        override fun getImage(): Image? = null
        override fun close() {}
    }
}
