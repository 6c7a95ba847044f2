/*
 * Keeps one live WebSocket open and reopens it after each close or failure. start launches a
 * single loop that opens a socket and then suspends until the listener completes that attempt's
 * CompletableDeferred. The listener callbacks set connected and ended and emit parsed messages,
 * and the loop reads those flags after each close. Once ended is set the loop stops for good,
 * while stop cancels the loop, closes the socket and clears job so start can run again.
 */
package app.beacon.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Reconnecting WebSocket channel at `$path/live`; every incoming JSON object
 * is emitted on [events].
 */
class Live(private val baseUrl: String, private val token: () -> String?, private val path: String) {
    /**
     * Messages that are not JSON objects are skipped; tryEmit drops a message when this buffer is
     * full.
     */
    val events = MutableSharedFlow<JsonObject>(extraBufferCapacity = 64)
    val connected = MutableStateFlow(false)
    val ended = MutableStateFlow(false)   // set when server closes with REMOVED or refuses with a GIVE_UP status

    private var job: Job? = null
    private var ws: WebSocket? = null

    fun start(scope: CoroutineScope) {
        // A second call is ignored while a loop runs; stop clears job.
        if (job != null) return
        job = scope.launch {
            var wait = MIN_WAIT
            while (isActive && !ended.value) {
                // Each attempt gets its own deferred, so a late callback from an old socket
                // completes only its own deferred.
                val closed = CompletableDeferred<Unit>()
                val req = Request.Builder()
                    .url("${baseUrl.replaceFirst("http", "ws")}$path/live")
                    .apply { token()?.let { header("Authorization", "Bearer $it") } }
                    .build()
                ws = client.newWebSocket(req, listener(closed))
                closed.await()
                // A connection that opened starts the backoff again from its shortest wait.
                if (connected.value) wait = MIN_WAIT
                connected.value = false
                ws = null
                // This is checked before the delay, so a refused or removed client exits without
                // waiting.
                if (ended.value) return@launch
                delay(wait)
                // Failed attempts wait 1s, 2s, 4s, 8s, 16s, then stay at 30s.
                wait = (wait shl 1).coerceAtMost(MAX_WAIT)   // exponential backoff, capped
            }
        }
    }

    /** Returns false when there is no open socket. */
    fun send(text: String): Boolean = ws?.send(text) ?: false

    fun stop() {
        job?.cancel()
        job = null
        ws?.close(NORMAL, null)
        ws = null
        connected.value = false
    }

    private fun listener(closed: CompletableDeferred<Unit>) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            connected.value = true
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            runCatching { Json.parseToJsonElement(text).jsonObject }
                .onSuccess { events.tryEmit(it) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (code == REMOVED) ended.value = true
            // Answering the server's close completes the handshake, and the loop resumes at once;
            // the later onClosed call to complete has no effect.
            webSocket.close(NORMAL, null)
            closed.complete(Unit)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            closed.complete(Unit)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // These statuses won't change by retrying, so stop reconnecting.
            if (response?.code in GIVE_UP) ended.value = true
            closed.complete(Unit)
        }
    }

    private companion object {
        /**
         * Every instance shares this client, whose 30-second pings make a dead connection end in
         * onFailure.
         */
        val client: OkHttpClient =
            OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
        const val NORMAL = 1000
        const val REMOVED = 4003
        const val MIN_WAIT = 1_000L
        const val MAX_WAIT = 30_000L
        val GIVE_UP = setOf(401, 403, 404, 409)
    }
}
