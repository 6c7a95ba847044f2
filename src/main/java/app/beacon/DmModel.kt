package app.beacon

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.beacon.core.Account
import app.beacon.core.Api
import app.beacon.core.ChatMessage
import app.beacon.core.api.models.Dm
import app.beacon.core.api.models.DmSummary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Conversation screen state: the DM list, the DM being shown, its conversation key sealed
 * to me, and a live room once it's open. */
class DmModel(private val account: Account, private val scope: CoroutineScope, private val context: Context) {
    private val api: Api get() = account.api
    private val dao by lazy { Shared.chat(context).dao() }
    var list by mutableStateOf<List<DmSummary>>(emptyList()); private set
    var current by mutableStateOf<Dm?>(null); private set
    var room by mutableStateOf<LiveRoom?>(null); private set
    /** Total unread across all DMs. */
    val unread: Int get() = list.sumOf { it.unread }
    private var myId: String? = null
    /** The [open] under way; the next [open] cancels it. */
    private var opening: Job? = null

    /** Cached local history for a DM. */
    fun history(id: String): Flow<List<ChatMessage>> = dao.all("dm:$id")

    /**
     * A failed fetch keeps the previous list.
     */
    fun load() = scope.launch { runCatching { list = api.dms().dms } }

    /** Start a DM: mints a fresh conversation key, seals it to us + them, and hands the
     * new DM's id to [done]. */
    fun start(userId: String, done: (String) -> Unit) = scope.launch {
        // On any failure, done is never called.
        runCatching {
            val key = account.keys.newKey()
            val them = api.userKeys(userId)
            // The new key is sealed both to my devices and to the recipient's, and the two lists
            // are sent together.
            val sealed = account.sealForMine(key) + account.sealFor(key, userId, them.accountPublicKey, them.devices)
            api.openDm(userId, sealed).id
        }.onSuccess(done)
    }

    fun open(id: String) = scope.launch {
        // Stops any previous room before the first await, so two DMs are never live at once while
        // the new one loads.
        close()
        val dm = runCatching { api.dm(id) }.getOrNull() ?: return@launch
        current = dm
        val ck = dm.conversationKey ?: return@launch
        val key = account.openKey(ck.sealedKey) ?: return@launch
        // The id is fetched once and cached; if that call fails, the DM stays shown but never goes
        // live.
        val me = myId ?: runCatching { api.me().id }.getOrNull()?.also { myId = it } ?: return@launch
        // Re-seal the conversation key for the members the server reports as lacking it.
        dm.keyless?.let { users ->
            runCatching {
                // My own id uses sealForMine, so no key fetch is made for me.
                val sealed = users.flatMap { uid ->
                    if (uid == me) account.sealForMine(key) else {
                        val them = api.userKeys(uid)
                        account.sealFor(key, uid, them.accountPublicKey, them.devices)
                    }
                }
                if (sealed.isNotEmpty()) api.putDmKeys(id, ck.version, sealed)
            }
        }
        // Only go live if this DM is still the one being shown: a later open() cancels this one.
        if (dm.open && isActive && current?.id == id) room = LiveRoom(account, dao, context, scope, "dm:$id", key, ck.version, me).also { it.start() }
    }.also { opening?.cancel(); opening = it }

    fun close() { room?.stop(); room = null }
}
