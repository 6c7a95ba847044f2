package app.beacon

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.beacon.core.Account
import app.beacon.core.Car
import app.beacon.core.ChatBody
import app.beacon.core.ChatDao
import app.beacon.core.ChatExtra
import app.beacon.core.ChatImage
import app.beacon.core.ChatMessage
import app.beacon.core.Poll
import app.beacon.core.Spot
import app.beacon.core.Vote
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * One live-share conversation, in memory for as long as it is open.
 */
class LiveRoom(
    private val account: Account,
    private val dao: ChatDao,
    private val context: Context,
    parent: CoroutineScope,
    val recId: String,
    private val key: ByteArray,
    val version: Int,
    private val me: String,
    /** Called when the share starts, changes or ends. */
    private val onState: () -> Unit = {},
) {
    private val api get() = account.api

    // Adding a new SupervisorJob replaces the parent's job in this context, so this scope is not
    // cancelled along with the parent and only stop() ends it. A failing child does not cancel its
    // siblings.
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob())

    private val cipher = Shared.cipher

    private val live = api.live(recId)

    /** The conversation, kept in step with the database underneath. */
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set

    val spots = mutableStateMapOf<String, Spot>()

    val online = mutableStateListOf<String>()

    var asked by mutableStateOf<String?>(null)

    var closed by mutableStateOf(false)
        private set

    /** True while attachments are travelling. */
    var uploading by mutableStateOf(false)
        private set

    /** Something attached did not arrive. Cleared at the start of every attempt. */
    var photoFailed by mutableStateOf(false)

    /** The car as the sender described it. */
    var car by mutableStateOf<Car?>(null)
        private set

    // Follows the stored conversation and the live connection's events,
    // then opens the connection.
    fun start() {
        scope.launch { dao.all(recId).collect { messages = it } }
        // A malformed or failing event is dropped here so the collector keeps running for the next
        // one.
        scope.launch { live.events.collect { runCatching { on(it) } } }
        scope.launch {
            live.connected.collect { up ->
                // On every (re)connection, fetch what arrived while the
                // line was down.
                if (up) runCatching { catchUp() }
            }
        }
        scope.launch { live.ended.collect { if (it) closed = true } }
        live.start(scope)
    }

        // Stops the connection first, then cancels every coroutine here, including uploads and
        // background picture fetches.
        fun stop() {
                live.stop()
                scope.cancel()
        }

    /**
     * Pictures first, then the message that names them. At most four
     * pictures are sent at once.
     */
    fun sendPhotos(uris: List<Uri>) = scope.launch {
        if (uploading || uris.isEmpty()) return@launch
        uploading = true
        // Cleared before the attempt, not after it, so the notice belongs
        // to the send the person just made and to no other.
        photoFailed = false
        runCatching {
            // Pictures past the fourth are dropped. If any upload throws, no message is posted for
            // any of them.
            uris.take(ChatPhotos.MAX).map { ChatPhotos.upload(context, api, recId, it) }
        }.onSuccess { images ->
            post(ChatBody(uid = UUID.randomUUID().toString(), img = images))
        }.onFailure { photoFailed = true }
        // Reset on both the success and failure path, because runCatching keeps exceptions from
        // skipping this line.
        uploading = false
    }

    fun send(text: String) = post(ChatBody(uid = UUID.randomUUID().toString(), text = text.trim()))

    /** Open a poll in the conversation. */
    fun sendPoll(p: Poll) = post(ChatBody(uid = UUID.randomUUID().toString(), poll = p))

    /** Answer a poll that is already in it. */
    fun vote(poll: String, picks: List<Int>) =
        post(ChatBody(uid = UUID.randomUUID().toString(), vote = Vote(poll, picks)))

    /** Ask the others where they are. */
    fun askWhere(): Boolean = live.send("""{"t":"where"}""")

    private fun post(b: ChatBody) = scope.launch {
        // Stored locally first, with state 0, then sent over the live
        // connection.
        dao.add(
            ChatMessage(
                b.uid, recId, me, mine = true, text = b.text, lat = b.lat, lng = b.lng,
                at = now(), mid = null, state = ChatMessage.SENDING,
                img = imgJson(b.img), data = extraJson(b),
            ),
        )
        // The send result is ignored: a row that fails to go out stays at state 0 and is retried
        // by catchUp on the next connection.
        transmit(b)
    }

    private fun imgJson(img: List<ChatImage>?): String? =
        img?.let { Json.encodeToString(it) }

    private fun extraJson(b: ChatBody): String? =
        if (b.poll != null || b.vote != null)
            Json.encodeToString(ChatExtra(b.poll, b.vote))
        else null

    private fun transmit(b: ChatBody): Boolean {
        // A vote is flagged with "q".
        val m = cipher.sealMessage(b, key, version)
        val frame = buildJsonObject {
            put("t", "msg"); put("ref", b.uid); put("c", m.body); put("h", m.evidence)
            if (b.vote != null) put("q", 1)
        }
        return live.send(frame.toString())
    }

    /**
     * Fetch everything that accumulated while we were not listening,
     * store and acknowledge it, and resend what never left this phone.
     */
    internal suspend fun catchUp() {
        val r = api.messages(recId)
        for (m in r.messages) store(m.mid, m.from, m.c, m.at)
        // Acknowledged only once stored in this phone's database.
        if (r.messages.isNotEmpty()) api.ack(recId, r.messages.map { it.id })
        // Everything we sent is delivered except what the server still
        // lists as undelivered.
        dao.deliveredExcept(recId, r.undelivered)
        // And anything we never managed to send, now that there is a line.
        messages.filter { it.mine && it.state == ChatMessage.SENDING }.forEach { transmit(it.body()) }
    }

    /** Decrypt one received message and store it in the conversation. */
    private suspend fun store(mid: String, from: String, c: String, at: Long) {
        // A body that cannot be opened is not stored and its pictures are not fetched.
        val body = cipher.openBody(c, key, version) ?: return
        dao.add(
            ChatMessage(
                body.uid, recId, from, mine = from == me, text = body.text,
                lat = body.lat, lng = body.lng, at = at, mid = mid,
                state = ChatMessage.DELIVERED, fk = body.fk,
                img = imgJson(body.img), data = extraJson(body),
            ),
        )
        // Pictures are fetched in the background and never awaited.
        body.img?.forEach { image -> scope.launch { ChatPhotos.fetch(context, api, recId, image) } }
    }

    private suspend fun on(e: JsonObject) {
        val u = e.str("u")
        when (e.str("t")) {
            "hello" -> hello(e)
            "loc" -> e.str("c").let { cipher.openSpot(it, key, version) }?.let { spots[u] = it }
            "msg" -> {
                // getValue throws when "at" is absent, and the ack below is then skipped for that
                // event.
                store(e.str("mid"), e.str("from"), e.str("c"), e.getValue("at").jsonPrimitive.long)
                // Acknowledged once it is in this phone's database.
                api.ack(recId, listOf(e.str("id")))
            }
            "car" -> car = cipher.openCar(e.str("c"), key, version)
            "in" -> if (!online.contains(u)) online.add(u)
            "out" -> online.remove(u)
            "changed", "start", "end" -> {
                // Locations are cleared before onState runs, so the callback never sees spots from
                // a share that has ended.
                if (e.str("t") == "end") spots.clear()
                onState()
            }
            "where" -> asked = u
            "loc-off" -> spots.remove(u)
            "recv" -> dao.delivered(e.getValue("mids").jsonArray.map { it.jsonPrimitive.content })
            "sent" -> dao.sent(e.str("ref"), e.str("mid"), e.getValue("at").jsonPrimitive.long)
            "error" -> if (e.str("code") == "closed") closed = true
        }
    }

    private fun hello(e: JsonObject) {
        // The member list is replaced, not merged. Spots are only added or overwritten, never
        // cleared.
        online.clear()
        val arr = e.getValue("in").jsonArray.map { it.jsonPrimitive.content }
        online.addAll(arr)
        e.getValue("locs").jsonArray.forEach { el ->
            val o = el.jsonObject
            val u = o.getValue("u").jsonPrimitive.content
            cipher.openSpot(o.getValue("c").jsonPrimitive.content, key, version)
                ?.let { spots[u] = it }
        }
        // The car stays unchanged when the key is missing or holds JSON null.
        e["car"]?.jsonPrimitive?.contentOrNull?.let { car = cipher.openCar(it, key, version) }
    }


    // A missing key gives "", so a frame without "u" files its spot or presence under an empty id.
    private fun JsonObject.str(k: String) = get(k)?.jsonPrimitive?.content.orEmpty()

    // Seconds since the epoch, not milliseconds.
    private fun now() = System.currentTimeMillis() / 1000
}
