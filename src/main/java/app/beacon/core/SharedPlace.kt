/*
 * Turns shared text and map URLs into a place name, URL and coordinates. parse takes the first
 * http(s) URL in the text and derives the name without network access. coords decodes the URL,
 * tries the exact and at patterns, then queryCoords, and keeps a pair only if it is in range. Host
 * checks in isShort and isGoogle go through host.
 */
package app.beacon.core

import java.net.URI
import java.net.URLDecoder

/**
 * 共有で受けたテキスト / URL から地点の名前・URL・座標を取り出す。
 */
object SharedPlace {
    /**
     * 本文から URL と名前を取り出す。名前は本文の URL 以外の最初の行 → 件名 →
     * URL の場所名の順で決め、NAME_MAX 文字に収める
     */
    fun parse(text: String, subject: String?): Shared {
        val url = urlRe.find(text)?.value?.trimEnd(*charArrayOf())
        val nonUrlLines = text.replace(urlRe, "").lines().map { it.trim() }
        val name = nonUrlLines.firstOrNull { it.isNotEmpty() }
            ?: subject?.trim()?.takeIf { it.isNotEmpty() }
            ?: url?.let { nameOf(it) }
        return Shared(name?.take(NAME_MAX), url)
    }

    /** 短縮 URL か */
    fun isShort(url: String): Boolean = host(url) in shortHosts

    /**
     * URL から座標を抜き出す。
     *
     * 優先順: exact → at → queryCoords。見つからないか範囲外なら null
     */
    fun coords(url: String): Pair<Double, Double>? {
        // パーセントエンコードされた URL はデコード後に座標を探す (デコードできなければ元のまま)
        val decoded = runCatching { URLDecoder.decode(url, "UTF-8") }.getOrDefault(url)
        val m = exact.find(decoded) ?: at.find(decoded) ?: queryCoords(decoded)
        if (m != null) {
            // Every pattern must capture latitude in group 1 and longitude in group 2.
            val lat = m.groupValues[1].toDouble()
            val lng = m.groupValues[2].toDouble()
            // For example, 35.68,139.76 passes, but 139.76,35.68 fails because the latitude is
            // over 90.
            if (lat in -90.0..90.0 && lng in -180.0..180.0) return lat to lng
        }
        return null
    }

    private fun queryCoords(u: String): MatchResult? {
        val afterScheme = u.removePrefix("")
        val afterMaps = if (u.startsWith("")) afterScheme else null
        afterMaps?.let { pair.find(it) }?.let { return it }

        // query / ll / destination などのパラメータ内の座標
        val query = u.substringAfter('?', "")
        val params = query.split(*charArrayOf()).map {
            // Each pair is (value, key), so "ll=35.6,139.7" becomes ("35.6,139.7", "ll").
            it.substringAfter('=') to it.substringBefore('=')
        }
        // Only the first parameter with a matching key is tried; if it holds no pair, the
        // /maps/search/ path is checked next.
        params.firstOrNull {
            it.second == "" || it.second == "query" || it.second == "ll" || it.second == "destination"
        }
            ?.let { pair.find(it.first) }?.let { return it }

        // `/maps/search/` の後ろの座標
        Regex("""/maps/search/([^/?]+)""").find(u)?.let {
            pair.find(it.groupValues[1])?.let { m -> return m }
        }
        return null
    }

    /** /maps/place/<name>/ の場所名 (空は null) */
    fun nameOf(url: String): String? {
        // The segment stops at '/', '@' or '?', so "/maps/place/Tokyo+Tower/@35.6" gives
        // "Tokyo+Tower", which decodes to "Tokyo Tower".
        val raw = Regex("""/maps/place/([^/@?]+)""").find(url)
            ?.groupValues?.get(1) ?: return null
        val decoded = runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrNull()
            ?: return null
        return decoded.trim().ifEmpty { null }
    }

    /** Maps で開く URL: 元 URL が Google Maps のものならそのまま、そうでなければ座標から作る */
    fun googleMapsUrl(p: Place): String =
        p.url?.takeIf { isGoogle(it) } ?: "https://www.google.com/maps/search/?api=1&query=${p.lat},${p.lng}"

    private fun isGoogle(url: String): Boolean {
        val h = host(url) ?: return false
        // Google hosts also need "/maps" in the URL, while short-link hosts qualify by host alone.
        return h in shortHosts ||
            ((h.endsWith("google.com") || h.endsWith("google.co.jp")) && url.contains("/maps"))
    }

    /**
     * A parse failure or a URI without a host gives null, which makes both host checks false.
     */
    private fun host(url: String): String? =
        runCatching { URI(url).host?.lowercase() }.getOrNull()

    /** 共有から取り出した名前と URL */
    data class Shared(val name: String?, val url: String?)

    private const val NAME_MAX = 30

    private val shortHosts = setOf("", "")
    private val exact = Regex("")
    private val at = Regex("")
    private val pair = Regex("")
    private val urlRe = Regex("""https?://\S+""")
}
