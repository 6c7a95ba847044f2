package app.beacon

import app.beacon.core.ApiException
import java.io.IOException

/** 例外をメッセージにし、終わったら押下中フラグを下ろす共通ラッパ。 */
internal suspend fun RecruitModel.runGuarded(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: ApiException) {
        error = errorText(e.code)
    } catch (e: IOException) {
        error = "接続できない"
    } catch (e: Exception) {
        error = e.message ?: "失敗"
    } finally {
        // This runs on every exit path, so busy is never left set.
        busy = false
    }
}
