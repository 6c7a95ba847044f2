/*
 * Keeps chat messages in a local SQLite table, one row per message uid. A message's text,
 * coordinates, `fk`, `img` and `data` are serialized as JSON, encrypted with a key from
 * [SecureStore] and stored as Base64 in `body`. Room, sender, time, mid and state stay in plain
 * columns so queries can filter and order on them. Every write goes through one helper that bumps
 * a counter, and each room's flow queries again whenever that counter moves, so screens watching a
 * room see writes without polling. `open` supplies the key, loading it or first creating and
 * saving a new one.
 */
package app.beacon.core

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 端末内のチャット履歴（chat.db）。
 *
 * What was said (text, place, pictures, poll, franking key) is kept encrypted under a key held in
 * [SecureStore]; the columns in the clear are only what the queries need.
 */
class ChatDb private constructor(
    context: Context,
    private val crypto: Crypto,
    private val key: ByteArray,
) : SQLiteOpenHelper(context, "chat.db", null, 1) {

    /**
     * The JSON shape sealed into `body`; every field defaults to null, so a message with no text
     * or place still decodes.
     */
    @Serializable
    private class Sealed(
        val text: String? = null, val lat: Double? = null, val lng: Double? = null,
        val fk: String? = null, val img: String? = null, val data: String? = null,
    )

    /** Bumped on every write; each [ChatDao.all] flow queries again when it moves. */
    private val changes = MutableStateFlow(0)

    /**
     * With `uid` as the primary key, a second insert of the same uid replaces the row; the (rec,
     * at) index serves the per-room query ordered by time.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE message (uid TEXT PRIMARY KEY, rec TEXT NOT NULL, sender TEXT NOT NULL, " +
                "mine INTEGER NOT NULL, at INTEGER NOT NULL, mid TEXT, state INTEGER NOT NULL, body TEXT NOT NULL)",
        )
        db.execSQL("CREATE INDEX message_rec ON message (rec, at)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Runs [block] on the IO dispatcher, then bumps [changes]. Because the bump comes after the
     * block, the query it triggers sees the new rows; a block that throws bumps nothing.
     */
    private suspend fun write(block: SQLiteDatabase.() -> Unit) = withContext(Dispatchers.IO) {
        writableDatabase.block()
        changes.update { it + 1 }
    }

    /**
     * n = 3 gives "?,?,?"; n = 0 gives an empty string.
     */
    private fun placeholders(n: Int) = List(n) { "?" }.joinToString(",")

    private val dao = object : ChatDao {
        // Replaces any stored row with the same uid in full, including its state and mid.
        override suspend fun add(m: ChatMessage) = write {
            val body = Json.encodeToString(Sealed.serializer(), Sealed(m.text, m.lat, m.lng, m.fk, m.img, m.data))
            insertWithOnConflict("message", null, ContentValues().apply {
                put("uid", m.uid); put("rec", m.recId); put("sender", m.from); put("mine", if (m.mine) 1 else 0)
                put("at", m.at); put("mid", m.mid); put("state", m.state)
                put("body", b64(crypto.encrypt(body.encodeToByteArray(), key)))
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }

        // [changes] is a StateFlow, so a new collector queries at once, and quick successive
        // writes may be conflated into one query. rowid breaks ties between messages with the same
        // `at`.
        override fun all(rec: String): Flow<List<ChatMessage>> = changes.map {
            readableDatabase.rawQuery(
                "SELECT uid, rec, sender, mine, at, mid, state, body FROM message WHERE rec = ? ORDER BY at, rowid",
                arrayOf(rec),
            ).use { c ->
                buildList {
                    while (c.moveToNext()) {
                        // A row sealed under another key (one from before a sign-out) is skipped.
                        val s = runCatching {
                            // Column 7 is `body`: Base64 to bytes, decrypt, bytes to a UTF-8
                            // string, then JSON to [Sealed].
                            Json.decodeFromString(Sealed.serializer(), crypto.decrypt(unb64(c.getString(7)), key).decodeToString())
                        }.getOrNull() ?: continue
                        add(ChatMessage(c.getString(0), c.getString(1), c.getString(2), c.getInt(3) == 1, s.text, s.lat, s.lng,
                            c.getLong(4), c.getString(5), c.getInt(6), s.fk, s.img, s.data))
                    }
                }
            }
        }.flowOn(Dispatchers.IO)

        // Removes messages with `at` strictly below [before], in every room.
        override suspend fun purge(before: Long) = write { delete("message", "at < ?", arrayOf(before.toString())) }

        override suspend fun dropUnsent(rec: String) = write {
            delete("message", "rec = ? AND state = ?", arrayOf(rec, ChatMessage.SENDING.toString()))
        }

        // Moves the row to SENT and stores the given mid and time, so its place in the time order
        // can change.
        override suspend fun sent(uid: String, mid: String, at: Long) = write {
            update("message", ContentValues().apply { put("state", ChatMessage.SENT); put("mid", mid); put("at", at) },
                "uid = ?", arrayOf(uid))
        }

        // An empty list skips the update, but the write still bumps the counter and every open
        // flow queries again.
        override suspend fun delivered(mids: List<String>) = write {
            if (mids.isNotEmpty()) {
                update("message", ContentValues().apply { put("state", ChatMessage.DELIVERED) },
                    "mid IN (${placeholders(mids.size)})", mids.toTypedArray())
            }
        }

        /** My sent messages in [rec] are delivered, except those whose mid is still [pending]. */
        override suspend fun deliveredExcept(rec: String, pending: List<String>) = write {
            // Arguments follow the placeholders in order: pending ["a", "b"] gives [rec, SENT,
            // "a", "b"]. Only SENT rows change, so rows still SENDING keep their state.
            update("message", ContentValues().apply { put("state", ChatMessage.DELIVERED) },
                "rec = ? AND mine = 1 AND state = ? AND mid NOT IN (${placeholders(pending.size)})",
                arrayOf(rec, ChatMessage.SENT.toString()) + pending)
        }
    }

    fun dao(): ChatDao = dao

    companion object {
        /**
         * Loads the key saved under "chat.key". If there is none, a new random key is saved before
         * use, so after the store is cleared new rows use a fresh key.
         */
        fun open(context: Context, store: SecureStore, crypto: Crypto): ChatDb {
            val key = store["chat.key"]?.let { unb64(it) } ?: crypto.randomKey().also { store["chat.key"] = b64(it) }
            return ChatDb(context, crypto, key)
        }
    }
}
