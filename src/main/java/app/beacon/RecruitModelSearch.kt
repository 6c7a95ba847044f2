package app.beacon

import app.beacon.core.Api
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 場所を検索する（Mapbox Geocoding v6・日本限定・near があればその近くを優先）。
 */
internal suspend fun RecruitModel.search(q: String, near: Pair<Double, Double>?) {
    // A blank query clears the results without making a request.
    if (q.isBlank()) {
        hits = emptyList()
        return
    }
    val token = context.getString(R.string.mapbox_access_token)
    // Mapbox proximity takes longitude before latitude, so the pair's second element comes first.
    val prox = near?.let { "&proximity=" + Api.grid(it.second) + "," + Api.grid(it.first) }.orEmpty()
    val url = System.getProperty("beacon.geocode", "https://api.mapbox.com") + "/search/geocode/v6/forward?q=" +
        URLEncoder.encode(q, "UTF-8") + "&language=ja&country=jp&limit=6" + prox +
        "&access_token=" + token
    // 失敗は空として扱う
    hits = runCatching { withContext(Dispatchers.IO) { geocode(url) } }.getOrDefault(emptyList())
}
