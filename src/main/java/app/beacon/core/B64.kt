package app.beacon.core

import java.util.Base64

/** URL-safe Base64 without padding; [unb64] also takes padded input. */
fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

fun unb64(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
