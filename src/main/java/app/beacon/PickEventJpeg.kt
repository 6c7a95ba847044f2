/*
 * Turns a decoded bitmap into square JPEG bytes; a null decode gives null.
 */
package app.beacon

import android.graphics.Bitmap

internal suspend fun pickEventJpeg(decode: () -> Bitmap?): ByteArray? = decode()?.let { FriendsModel.squareJpeg(it) }
