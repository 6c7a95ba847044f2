package app.beacon

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.beacon.core.Api
import app.beacon.core.ChatImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Chat photo attachments: shrink and encrypt on send, cache the ciphertext
 * on disk, decrypt and decode on demand.
 */
object ChatPhotos {
    /** Attachments per message. */
    const val MAX = 4

    // Longest side in pixels and JPEG quality for uploads.
    private const val SIDE = 1600
    private const val QUALITY = 80

    private val UUID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /** Cache of encrypted attachment bytes, one file per media id. */
    fun dir(context: Context) = File(context.applicationContext.filesDir, "chat-media").apply { mkdirs() }

    /**
     * Keeping only letters, digits and '-' stops a server id from naming a path outside the cache
     * directory.
     */
    private fun file(context: Context, id: String) = File(dir(context), id.filter { it.isLetterOrDigit() || it == '-' })

    private fun key(i: ChatImage) = Base64.getUrlDecoder().decode(i.k)

    /** Shrink, fresh key, upload, cache. The cached file is exactly what was uploaded. */
    suspend fun upload(context: Context, api: Api, room: String, uri: Uri): ChatImage = withContext(Dispatchers.IO) {
        val bitmap = shrink(context, uri)
        val jpeg = jpeg(bitmap)
        val c = Shared.crypto
        val k = c.randomKey()
        val sealed = c.encrypt(jpeg, k)
        // The id comes from the server, so the cache write has to follow the upload. If the upload
        // throws, nothing is cached.
        val id = api.putMedia(room, sealed).id
        file(context, id).writeBytes(sealed)
        // The key is unpadded URL-safe Base64, which key() decodes. The hash covers the plaintext
        // JPEG. The size is the shrunk size that image() uses.
        ChatImage(id, Base64.getUrlEncoder().withoutPadding().encodeToString(k), c.sha256Hex(jpeg), bitmap.width, bitmap.height)
    }

    fun shrink(context: Context, uri: Uri): Bitmap =
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { d, info, _ ->
            val s = (SIDE.toFloat() / maxOf(info.size.width, info.size.height)).coerceAtMost(1f)
            d.setTargetSize((info.size.width * s).toInt(), (info.size.height * s).toInt())
            // Software allocation keeps the decoded pixels in ordinary app memory.
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }

    fun jpeg(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        return out.toByteArray()
    }

    /** Ciphertext on disk, fetching on first use. Null if the id is malformed or the download fails. */
    suspend fun fetch(context: Context, api: Api, room: String, i: ChatImage): File? = withContext(Dispatchers.IO) {
        // Only well-formed ids are fetched or used as file names.
        if (!UUID.matches(i.id)) return@withContext null
        val f = file(context, i.id)
        if (f.exists()) return@withContext f
        // A failed download writes no file, so the next line returns null.
        runCatching { f.writeBytes(api.media(room, i.id)) }
        f.takeIf { it.exists() }
    }

    /** Decrypted JPEG bytes, or null if unavailable or undecryptable. */
    suspend fun jpeg(context: Context, api: Api, room: String, i: ChatImage): ByteArray? = withContext(Dispatchers.IO) {
        val f = fetch(context, api, room, i) ?: return@withContext null
        // A wrong key or corrupt ciphertext gives null instead of throwing.
        runCatching { Shared.crypto.decrypt(f.readBytes(), key(i)) }.getOrNull()
    }

    /** Decode at a power-of-two sample size that keeps the longer side at least [px]. */
    suspend fun image(context: Context, api: Api, room: String, i: ChatImage, px: Int): ImageBitmap? {
        val jpeg = jpeg(context, api, room, i) ?: return null
        return withContext(Dispatchers.Default) {
            var s = 1
            // Doubles the sample size while the next halving still leaves the longer side at least
            // px. For example, 4000x3000 with px 1000 stops at 4, giving 1000x750.
            while (maxOf(i.w, i.h) / (s * 2) >= px) s *= 2
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, BitmapFactory.Options().apply { inSampleSize = s })?.asImageBitmap()
        }
    }

    /** Save to the gallery. */
    suspend fun save(context: Context, jpeg: ByteArray): Boolean = withContext(Dispatchers.IO) {
        val cv = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "beacon_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Beacon")
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return@withContext false
        runCatching { context.contentResolver.openOutputStream(uri)?.use { it.write(jpeg) } != null }.getOrDefault(false)
    }

    /** Delete cached files last modified before [before] (epoch seconds). Never touches the server. */
    fun purge(context: Context, before: Long) {
        // lastModified is in milliseconds. For example, 86_400 seconds becomes 86_400_000.
        val cutoff = 1000L * before
        dir(context).listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }

}
