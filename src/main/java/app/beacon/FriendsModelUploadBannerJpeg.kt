package app.beacon

import android.graphics.Bitmap

/** Decodes the picked image and encodes it as a banner JPEG; null when decoding fails. */
internal fun uploadBannerJpeg(decode: () -> Bitmap?): ByteArray? =
    decode()?.let { FriendsModel.bannerJpeg(it) }
