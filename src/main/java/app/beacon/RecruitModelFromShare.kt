package app.beacon

import app.beacon.core.Place
import app.beacon.core.SharedPlace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 共有シートから下書きを始める。
 * URL / 本文を解析し、短縮リンクなら展開してからピン位置・名前を取り出す。
 */
internal suspend fun RecruitModel.fromShare(text: String, subject: String = "", done: () -> Unit) {
    val s = SharedPlace.parse(text, subject)
    // 短縮リンクは展開してから読む
    val url = s.url?.let { if (SharedPlace.isShort(it)) withContext(Dispatchers.IO) { expand(it) } else it }
    // 名前：解析結果の名前 → 無ければ URL からの推測
    val name = s.name ?: url?.let { SharedPlace.nameOf(it) }
    // ピン位置：URL の座標から取る
    val coord = url?.let { SharedPlace.coords(it) }
    // Without coordinates there is no place. A missing name falls back to a placeholder, and the
    // shared URL is kept as given, not expanded.
    val place = coord?.let { Place(name ?: "場所", it.first, it.second, s.url) }
    draft = Draft(placeName = name, place = place, sharedURL = s.url, fromShare = true)
    done()
}
