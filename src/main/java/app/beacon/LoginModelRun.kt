/*
 * Runs a login action and turns its failures into error text, while cancelled credential dialogs
 * set nothing. Whatever happens, the finally step copies the account state and clears busy.
 */
package app.beacon

import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import app.beacon.core.ApiException
import java.io.IOException

/** 入力系の共通ラッパ。例外をエラー表示へ整形する。
 *  終わったらアカウントの状態を写し、復元があればrestoredを立てる。 */
suspend fun LoginModel.guarded(block: suspend () -> Unit) {
    try {
        block()
    } catch (_: CreateCredentialCancellationException) {
        // ユーザーが閉じただけなので何もしない
    } catch (_: GetCredentialCancellationException) {
        // 同上（取得のキャンセル）
    } catch (e: ApiException) {
        // Codes not listed in errorText fall back to its generic message.
        error = errorText(e.code)
    } catch (_: IOException) {
        error = "接続できない"
    } catch (e: Exception) {
        // その他の失敗はメッセージをそのまま見せる
        error = e.message ?: "失敗"
    } finally {
        state = account.state
        // takeRestored is called on every run, even after a failure.
        if (account.takeRestored()) restored = true
        busy = false
    }
}
