/*
 * Handles Firebase Cloud Messaging for the app: it uploads the device's push token and turns
 * incoming data pushes into alerts. onMessageReceived reads the key "n" (a notification id, with
 * "s" equal to "1" marking it strong) and the key "room". notice and chat fetch the matching row
 * through the account's API, decrypt titles or names when a key opens, and build alert text plus
 * an open-target string. Both end in show, which reads Shared.foreground and Shared.showing to
 * choose between setting Shared.banner and posting a system notification whose Intent carries the
 * target under OPEN.
 */
package app.beacon

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.beacon.core.Account
import app.beacon.core.api.models.Notification
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking

/**
 * FCM. The push carries only ids; the notification or room is fetched and
 * decrypted here, then shown as a banner in the foreground or as a system
 * notification otherwise.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // This runs runBlocking on the callback thread, and runCatching discards any upload
        // failure, so this method does not retry a failed token upload.
        runBlocking { runCatching { send(Shared.account(this@PushService), token) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val a = Shared.account(this)
        if (a.deviceId == null) return // not signed in
        runBlocking {
            // One runCatching wraps both handlers, so an exception in notice also skips the room
            // handling for the same message.
            runCatching {
                data["n"]?.let {
                    notice(a, it, strong = data["s"] == "1")
                }
                data["room"]?.let { chat(a, it) }
            }
        }
    }

    internal suspend fun notice(a: Account, id: String, strong: Boolean) {
        // The whole notification list is fetched and searched by id, and a push whose id is
        // missing from the list shows nothing.
        val all = a.api.notifications().notifications
        val n = all.find { it.id == id } ?: return
        // The recruitment title is decrypted from its payload with the opened content key; if
        // there is no key, it won't open, or decryption yields null, the official event title is
        // used, then the literal fallback.
        val title = n.recruitment?.contentKey?.let { k ->
            a.openKey(k)?.let { a.keys.decrypt(n.recruitment.payload, it)?.title }
        } ?: n.officialEvent?.title ?: "募集"
        // An unknown type yields null and the push is dropped; a missing actor gives an empty
        // sender name.
        val text = noticeText(n.type, n.actor?.displayName.orEmpty(), title) ?: return
        // For example, type "recruitment" with s="1" goes to STRONG (high importance),
        // "recruitment" without it goes to GENTLE (low), and any other type goes to OTHER whatever
        // strong is.
        val level = when {
            n.type != "recruitment" -> OTHER
            strong -> STRONG
            else -> GENTLE
        }
        // Using id.hashCode() as the notification id lets a repeated push for the same id replace
        // its earlier tray entry. openTarget prefers the recruitment, so type "joined" with
        // recruitment 7 opens "rec:7", and "released" has no target.
        show(id.hashCode(), level, text, openTarget(n))
    }

    /**
     * The screen to open for a notification, built from the fetched row.
     */
    private fun openTarget(n: Notification): String? = when (n.type) {
        "released" -> null
        else -> n.recruitment?.let { "rec:${it.id}" }
            ?: when (n.type) {
                "official_post" -> n.actor?.let { "op:${it.id}" }
                else -> n.officialEvent?.let { "official:${it.id}" }
                    ?: when (n.type) {
                        "friend_request" -> "requests"
                        else -> n.actor?.let { "user:${it.id}" }
                    }
            }
    }

    internal suspend fun chat(a: Account, room: String) {
        // The room prefix picks the source: "dm:" names the direct-message peer, "gc:" the group
        // chat, and any other value is looked up as a recruitment id.
        val text = if (room.startsWith("dm:")) {
            "${a.api.dm(room.removePrefix("dm:")).user.displayName}さんからメッセージが届きました"
        } else if (room.startsWith("gc:")) {
            val g = a.api.groupChat(room.removePrefix("gc:"))
            // The group name is decrypted through its sealed key; if either step gives null, the
            // generic group text is used.
            val name = g.nameKey?.sealedKey?.let { a.openKey(it) }
                ?.let { a.keys.openName(g.name, it) }
            "${name ?: "グループチャット"}にメッセージが届きました"
        } else {
            val r = a.api.recruitment(room)
            val title = r.contentKey?.let { k ->
                a.openKey(k)?.let { a.keys.decrypt(r.payload, it)?.title }
            } ?: "募集"
            "${title}に新着メッセージがあります"
        }
        // Stripping and re-adding the prefix leaves dm and gc rooms unchanged, so "gc:42" stays
        // "gc:42", while "abc" becomes "chat:abc".
        val target = when {
            room.startsWith("dm:") -> "dm:${room.removePrefix("dm:")}"
            room.startsWith("gc:") -> "gc:${room.removePrefix("gc:")}"
            else -> "chat:$room"
        }
        // Keying by room.hashCode() makes each new message in a room replace that room's earlier
        // tray entry.
        show(room.hashCode(), CHAT, text, target)
    }

    private fun show(id: Int, level: String, text: String, open: String?) {
        if (Shared.foreground) {
            // Nothing for the screen already on display; otherwise an in-app banner.
            if (open != null && open == Shared.showing) return
            // The last flag is true only for chat alerts.
            Shared.banner.value = Shared.Banner(text, open, level == CHAT)
            return
        }
        // The channels are registered before every post, because a notification can only be posted
        // on a channel that exists. Each channel id is also the level string.
        val mgr = getSystemService(NotificationManager::class.java)!!
        mgr.createNotificationChannels(
            listOf(
                NotificationChannel(STRONG, "募集", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(GENTLE, "日時指定の募集", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CHAT, "チャット", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(OTHER, "お知らせ", NotificationManager.IMPORTANCE_DEFAULT),
            ),
        )
        // Tapping the notification opens MainActivity at the target screen.
        val intent = Intent(this, MainActivity::class.java).putExtra(OPEN, open)
        // Because the request code is the notification id, UPDATE_CURRENT refreshes the OPEN extra
        // when the same id is posted again.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        mgr.notify(
            id,
            android.app.Notification.Builder(this, level)
                .setSmallIcon(R.drawable.ic_stat_beacon)
                .setContentTitle(text)
                .setContentIntent(PendingIntent.getActivity(this, id, intent, flags))
                .setAutoCancel(true)
                .build(),
        )
    }

    /**
     * The four level constants are the channel ids. Only OPEN is public, since it is the Intent
     * extra key.
     */
    companion object {
        private const val STRONG = "strong"
        private const val GENTLE = "gentle"
        private const val CHAT = "chat"
        private const val OTHER = "other"
        const val OPEN = "open"

        fun register(context: Context) {
            val a = Shared.account(context)
            // Firebase runs success listeners on the main thread, so the blocking upload is moved
            // to a new thread.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                Thread { runBlocking { runCatching { send(a, token) } } }.start()
            }
        }

        /**
         * Both onNewToken and register send through here. With no deviceId, meaning not signed in,
         * nothing is sent.
         */
        internal suspend fun send(a: Account, token: String) {
            a.deviceId?.let { a.api.putPushToken(it, token) }
        }
    }
}

// Tray text per push type: %1$s is the sender, %2$s the title.
private val NOTICES = mapOf(
    "recruitment" to "%1\$sさんが%2\$sを募集しています",
    "invited" to "%1\$sさんから%2\$sに誘われました",
    "joined" to "%1\$sさんが%2\$sに参加しました",
    "left" to "%1\$sさんが%2\$sをやめました",
    "approved" to "%2\$sへの参加が決まりました",
    "rejected" to "%2\$sは見送りになりました",
    "removed" to "%2\$sから外れました",
    "cancelled" to "%2\$sが取り下げられました",
    "expired" to "%2\$sは不成立になりました",
    "starting" to "%2\$sがまもなく始まります",
    "where" to "%1\$sさんから「今どこ？」が届きました",
    "pickup" to "%1\$sさんが迎えに出発しました",
    "friend_request" to "%1\$sさんから友達申請が届きました",
    "friend_accepted" to "%1\$sさんと友達になりました",
    "device_added" to "新しい端末が追加されました",
    "official_event" to "%1\$sが%2\$sを公開しました",
    "official_announcement" to "%2\$sのお知らせが届きました",
    "official_cancelled" to "%2\$sが取り下げられました",
    "official_post" to "%1\$sからメッセージが届きました",
    "report_actioned" to "通報について対応しました",
    "report_dismissed" to "通報を確認しました",
    "suspension_lifted" to "アカウントの停止を解除しました",
    "released" to "順番が来ました",
)

/// Formats the tray text for a push type; null for an unknown type.
fun noticeText(type: String, who: String, title: String): String? =
    NOTICES[type]?.let { String.format(it, who, title) }
