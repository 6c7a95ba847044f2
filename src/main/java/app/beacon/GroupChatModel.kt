package app.beacon

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.beacon.core.Account
import app.beacon.core.Api
import app.beacon.core.ApiException
import app.beacon.core.ChatDao
import app.beacon.core.ChatMessage
import app.beacon.core.api.models.ConversationKey
import app.beacon.core.api.models.GroupChat
import app.beacon.core.api.models.GroupChatSummary
import app.beacon.core.api.models.SealedKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps the group chats: their summaries, the open chat, its live room
 * and a cache of opened chat names.
 */
class GroupChatModel(
    private val account: Account,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    private val api: Api get() = account.api

    private val dao: ChatDao by lazy { Shared.chat(context).dao() }

    /** This chat's stored messages. */
    fun history(id: String): Flow<List<ChatMessage>> = dao.all("gc:$id")

    var list by mutableStateOf(emptyList<GroupChatSummary>())
        private set

    /** The open group chat, or null before [open] resolves. */
    var current by mutableStateOf<GroupChat?>(null)
        private set

    /** The open group chat's live connection, or null when none is running. */
    var room by mutableStateOf<LiveRoom?>(null)
        private set

    var busy by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)

    /** The [open] under way; the next [open] cancels it. */
    private var opening: Job? = null

    /** The signed-in account's id. Fetched once, lazily, on first need. */
    private var myId: String? = null

    /** "id:keyVersion" -> the opened chat name, or null if it couldn't be opened. */
    private val names = mutableStateMapOf<String, String?>()

    /** The chat's name, or [FALLBACK] if it can't be opened. */
    fun name(id: String, cipher: String, key: ConversationKey?): String =
        openName(id, cipher, key)
            ?: FALLBACK

    /** Opens a chat's sealed name with its conversation key, cached per chat and key version. */
    private fun openName(id: String, nameCiphertext: String, key: ConversationKey?): String? {
        key ?: return null
        // Keyed by key version as well as id, so after a rekey the name is opened again with the
        // new key.
        val slot = "$id:${key.version}"
        // Null is cached too, so containsKey, not names[slot], tells a failed open from an unseen
        // slot; a failed open isn't retried until the key version changes.
        if (names.containsKey(slot)) return names[slot]
        val raw = account.openKey(key.sealedKey)
            ?.let { account.keys.openName(nameCiphertext, it) }
        names[slot] = raw
        return raw
    }

    fun load(): Job = scope.launch {
        // On failure the previous list is kept and error stays unset.
        runCatching { list = api.groupChats().groupChats }
    }

    /**
     * Creates a group chat named `name` with `userIds`, sealing a fresh
     * conversation key to them and to my own devices, then passes the new
     * chat's id to [done].
     */
    fun create(name: String, userIds: List<String>, done: (String) -> Unit) =
        act("作れませんでした") {
            val conversationKey = account.keys.newKey()
            val nameKey = account.keys.sealName(name, conversationKey)
            val keys = sealForAll(conversationKey, userIds)
            done(api.createGroupChat(nameKey, userIds, keys).id)
        }

    /**
     * Opens `id`: rekeys it first if it isn't open, seals the current key
     * to members still without a copy, and starts its live room.
     */
    fun open(id: String): Job = scope.launch {
        // The previous room stops before any network call, so two rooms never run together.
        room?.stop()
        room = null
        var chat = runCatching { api.groupChat(id) }.getOrNull() ?: return@launch
        val me = me() ?: return@launch

        if (!chat.open) {
            // Rekey failures are swallowed; the re-read below decides whether the chat is open.
            runCatching { rekey(chat, me) }
            // Re-read the chat after the rekey.
            chat = runCatching { api.groupChat(id) }.getOrNull() ?: return@launch
        }
        current = chat
        val entry = chat.conversationKey ?: return@launch
        val key = account.openKey(entry.sealedKey) ?: return@launch

        chat.keyless?.let { keyless ->
            runCatching {
                val copies = sealForAll(key, keyless.filter { it != me }, keyless.contains(me))
                if (copies.isNotEmpty()) {
                    api.putGroupChatKeys(id, entry.version, copies)
                }
            }
        }
        // A chat still not open after the rekey attempt gets no live room.
        if (!chat.open) return@launch
        // A later open() cancels this one (the runCatching calls above swallow that); only that
        // latest chat gets a room.
        if (!isActive || current?.id != id) return@launch

        // Only start the live room while this chat is still the one shown.
        val liveRoom = LiveRoom(account, dao, context, scope, "gc:$id", key, entry.version, me) {
            // The room's callback reopens the chat, fetching it again and starting a new room.
            open(id)
        }
        liveRoom.start()
        room = liveRoom
    }.also { opening?.cancel(); opening = it }

    /** Tear down the open group chat's room. */
    fun close() {
        room?.stop()
        room = null
    }

    /**
     * Add `userId` to `id`, sealing the chat's current conversation key
     * to them. Uses the loaded chat's current conversation key, so `id`
     * must be the open chat.
     */
    fun add(id: String, userId: String, done: () -> Unit) = act("追加できませんでした") {
        val chat = current?.takeIf { it.id == id } ?: error("no key")
        val entry = chat.conversationKey ?: error("no key")
        val key = account.openKey(entry.sealedKey) ?: error("no key")
        // My devices are left out: the key was just opened from my own sealed copy.
        val keys = sealForAll(key, listOf(userId), false)
        api.addGroupChatMember(id, userId, entry.version, keys)
        // Refresh the roster.
        current = api.groupChat(id)
        done()
    }

    fun remove(id: String, userId: String) = act("外せませんでした") {
        api.removeGroupChatMember(id, userId)
        open(id)
    }

    fun leave(id: String, done: () -> Unit) = act("抜けられませんでした") {
        // Leaving is removing yourself.
        val me = me() ?: error("no user")
        api.removeGroupChatMember(id, me)
        close()
        current = null
        list = list.filterNot { it.id == id }
        done()
    }

    /**
     * Rekeys `g` with a fresh conversation key: the name re-sealed and the
     * key sealed to every other member and to my own devices. API errors
     * are ignored; anything else is thrown.
     */
    private suspend fun rekey(g: GroupChat, me: String) {
        // Without a readable name the chat can't be rekeyed and stays closed.
        val rawName = openName(g.id, g.name, g.nameKey) ?: return
        val conversationKey = account.keys.newKey()
        val members = g.members.map { it.id }.filter { it != me }
        try {
            api.rekeyGroupChat(
                g.id, g.keyVersion,
                account.keys.sealName(rawName, conversationKey),
                sealForAll(conversationKey, members),
            )
        } catch (_: ApiException) {
        }
    }

    /**
     * `key` sealed for each of `users` through [Account.sealFor], plus for
     * my own devices when [includeSelf] is set.
     */
    private suspend fun sealForAll(
        key: ByteArray,
        users: List<String>,
        includeSelf: Boolean = true,
    ): List<SealedKey> {
        val mine = if (includeSelf) account.sealForMine(key) else emptyList()
        // One key lookup per user; if any lookup throws, the whole call throws and nothing is
        // returned.
        val theirs = users.flatMap { userId ->
            val keys = api.userKeys(userId)
            account.sealFor(key, userId, keys.accountPublicKey, keys.devices)
        }
        return mine + theirs
    }

    /** The signed-in account's id, fetched once and cached. */
    private suspend fun me(): String? = myId ?: runCatching { api.me().id }.getOrNull()?.also { myId = it }

    /**
     * Run a mutating [block], shared by the mutations above: a no-op while
     * [busy], flipping it around the work and recording [failure] if it
     * throws. Launches on [scope] so callers need not be in a coroutine.
     */
    private fun act(failure: String, block: suspend () -> Unit) {
        // Calls made while busy are dropped, not queued.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            // Any failure, API or not, becomes the one fixed message; busy is reset either way.
            runCatching { block() }.onFailure { error = failure }
            busy = false
        }
    }

    private companion object {
        const val FALLBACK = "グループチャット"
    }
}
