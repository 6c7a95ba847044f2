package app.beacon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import app.beacon.core.Account
import app.beacon.core.Api
import app.beacon.core.SecureStore
import app.beacon.core.api.models.RegisterRequest
import app.beacon.core.api.models.Stage
import app.beacon.ui.qrMatrix
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment

/** Model tests against the replacement server ([Host]): users, sign-up through LoginModel, waiting for launched work. */
object TestNet {
    const val PW = "pass-word-1"
    val base: String get() = Host.server.base
    val app: Context get() = RuntimeEnvironment.getApplication()
    fun handle(tag: String) = "u" + java.util.UUID.randomUUID().toString().take(8) + tag

    /** What the camera stand-in sees of [text]'s QR code: four pixels a module, with a quiet zone. */
    fun qrPicture(text: String): Bitmap {
        val m = qrMatrix(text)
        val side = (m.width + 8) * 4
        val px = IntArray(side * side) { i ->
            val x = i % side / 4 - 4
            val y = i / side / 4 - 4
            if (x in 0 until m.width && y in 0 until m.height && m[x, y]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(px, side, side, Bitmap.Config.ARGB_8888)
    }

    /** Waits for everything the models launched on this scope. */
    suspend fun CoroutineScope.settle() {
        while (true) (coroutineContext[Job]!!.children.toList().ifEmpty { return }).joinAll()
    }

    /** Signs up through the app's LoginModel (second step skipped). */
    suspend fun CoroutineScope.signedIn(handle: String): LoginModel {
        val login = LoginModel(Account(SecureStore(app), Shared.crypto, base, "test"), this, app)
        login.register(handle, handle, PW); settle(); login.skipTotp(); settle()
        assertEquals(login.error, Stage.FULL, login.state)
        return login
    }

    /** Another user, straight through the API: (id, api). */
    suspend fun user(handle: String): Pair<String, Api> {
        var token: String? = null
        val api = Api(base) { token }
        token = api.register(RegisterRequest(handle, handle, PW)).token
        api.totpSkip()
        return api.me().id to api
    }
}
