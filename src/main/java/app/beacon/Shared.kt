/*
 * Holds process-wide crypto, the conversation cipher, a banner flow and lazily created account and
 * chat database objects. crypto and cipher are built on first use. account and chat are created
 * once under the object's lock from the application context, so any context may be passed.
 * signedOut closes and drops the database and deletes its file and the chat photos, so the next
 * chat call opens a fresh one.
 */
package app.beacon

import android.content.Context
import android.os.Build

import app.beacon.core.Account
import app.beacon.core.ChatDb
import app.beacon.core.ConversationCipher
import app.beacon.core.Crypto
import app.beacon.core.SecureStore

import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid

import kotlinx.coroutines.flow.MutableStateFlow

/** アプリ全体で共有する暗号・アカウント・チャットDBの持ち主 */
object Shared {
    val crypto by lazy { Crypto(LazySodiumAndroid(SodiumAndroid())) }

    val cipher by lazy { ConversationCipher(crypto) }

    /**
     * Null means no banner is shown; collectors see each new value.
     */
    val banner = MutableStateFlow<Banner?>(null)

    data class Banner(val text: String, val open: String?, val chat: Boolean)

    /** アプリが前面にいるか */
    @Volatile var foreground = false

    /** いま画面に出ている相手のルーム */
    @Volatile var showing: String? = null

    private var account: Account? = null
    private var db: ChatDb? = null

    @Synchronized
    fun account(context: Context): Account =
        account ?: Account(SecureStore(context.applicationContext), crypto, System.getProperty("beacon.api", "https://api.rendezvous.example/v1"), Build.MODEL).also { account = it }

    @Synchronized
    fun chat(context: Context): ChatDb =
        db ?: ChatDb.open(context.applicationContext, SecureStore(context.applicationContext), crypto).also { db = it }

    @Synchronized
    fun signedOut(context: Context) {
        // Closing and clearing db before deleting the file makes the next chat call reopen the
        // database.
        db?.close(); db = null
        context.applicationContext.deleteDatabase("chat.db")
        app.beacon.ChatPhotos.dir(context).deleteRecursively()
    }
}
