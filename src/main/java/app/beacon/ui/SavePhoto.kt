/*
 * Fetches a chat image as JPEG bytes, saves them to the device and reports the outcome in a
 * Compose state flag.
 */
package app.beacon.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.beacon.ChatPhotos
import app.beacon.core.Api
import app.beacon.core.ChatImage

suspend fun savePhoto(context: Context, api: Api, roomId: String, image: ChatImage, saved: MutableState<Boolean>) {
  val bytes = ChatPhotos.jpeg(context, api, roomId, image)
  // With no bytes there is nothing to save, so the flag is set false.
  if (bytes == null) {
    saved.value = false
    return
  }
  val ok = ChatPhotos.save(context, bytes)
  saved.value = ok
}
