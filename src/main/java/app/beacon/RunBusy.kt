/*
 * Runs a model action and turns its failures into error text: API errors by code, IO errors as
 * fixed text, others by message.
 */
package app.beacon

import app.beacon.core.ApiException
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun FriendsModel.runBusy(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: ApiException) {
        setError(errorText(error.code))
    } catch (error: IOException) {
        setError("接続できません")
    } catch (error: CancellationException) {
        // Cancellation must be rethrown before the generic Exception catch, so the coroutine still
        // stops.
        throw error
    } catch (error: Exception) {
        setError(error.message ?: "失敗しました")
    } finally {
        // Busy is cleared on every exit, including rethrown cancellation.
        setBusy(false)
    }
}
