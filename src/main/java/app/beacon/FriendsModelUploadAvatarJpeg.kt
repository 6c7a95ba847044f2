package app.beacon

import android.graphics.Bitmap

/** Decodes the picked image and encodes it as a square JPEG; null when decoding fails. */
internal fun uploadAvatarJpeg(decode: () -> Bitmap?): ByteArray? =
    decode()?.let { FriendsModel.squareJpeg(it) }
