/*
 * Runs a foreground service that streams this device's location into a room's live relay
 * connection while a share is active. start() launches it with a share id and an optional end
 * time. onStartCommand keeps it in the foreground, replaces any earlier share, and runs begin() in
 * a main-thread scope. begin() opens the room key and the live socket, subscribes to fused
 * location updates that send sealed frames, and arms the stop conditions. Every stop path ends in
 * stopSelf(), and onDestroy() then calls reset() and clears the public sharing and here flows.
 */
package app.beacon

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.IBinder
import android.os.Looper
import app.beacon.core.Account
import app.beacon.core.Live
import app.beacon.core.Place
import app.beacon.core.Spot
import app.beacon.core.api.models.Recruitment
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ShareService : Service() {
    companion object {
        /**
         * Used by startForeground and by every later notify call, so ride updates replace the
         * foreground notification in place.
         */
        private const val ID = 1
        /**
         * Default fix interval in milliseconds. begin() uses it unless the recruitment is an
         * offered ride.
         */
        private const val INTERVAL = 30_000L
        // Location interval while on an offered ride.
        private const val RIDE_INTERVAL = 5_000L
        // Fallback status poll interval.
        private const val CHECK = 300_000L
        private const val CHANNEL = "share"

        /**
         * The action that the notification's stop button sends back to this service.
         */
        private const val STOP = "stop"
        // Intent extras: the share id and the optional end time.
        private const val REC = "rec"
        private const val UNTIL = "until"

        // Which room is being shared, or null.
        val sharing = MutableStateFlow<String?>(null)
        // Latest location fix.
        val here = MutableStateFlow<Location?>(null)

        /**
         * until is in epoch seconds. A value of 0 or less sets no end time, because stopWhenDone
         * only schedules a stop when until > 0.
         */
        fun start(context: Context, recId: String, until: Long) {
            context.startForegroundService(
                Intent(context, ShareService::class.java)
                    .putExtra(REC, recId)
                    .putExtra(UNTIL, until),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ShareService::class.java))
        }
    }

    /**
     * The Main dispatcher puts the coroutines and the main-looper location callback on one thread
     * for job, callback and live. SupervisorJob keeps a failed share from cancelling the scope, so
     * later starts can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val nm by lazy { getSystemService(NotificationManager::class.java)!! }

    private var job: Job? = null
    private var callback: LocationCallback? = null
    private var live: Live? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        if (intent?.action == STOP) return stopSelf().let { START_NOT_STICKY }
        val recId = intent?.getStringExtra(REC) ?: return stopSelf().let { START_NOT_STICKY }
        val until = intent.getLongExtra(UNTIL, 0)

        // This runs before the duplicate check, so a repeated start for the same share still
        // reaches startForeground.
        startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // The same share id is already running, so its job is kept instead of being restarted.
        if (sharing.value == recId) return START_NOT_STICKY

        // Starting a second share replaces the first.
        reset()
        sharing.value = recId
        job = scope.launch {
            try {
                begin(recId, until)
            } catch (e: Throwable) {
                // Cancellation from reset() or onDestroy() is expected and ignored. Any other
                // failure, such as an unopenable key, stops the service.
                if (e !is CancellationException) stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    // Resolves the room for a share id: a group chat ("gc:"), a DM ("dm:"),
    // or a recruitment.
    private suspend fun roomKey(account: Account, recId: String) = when {
        // Returns a pair of (recruitment or null, conversation key). Group chats and DMs give a
        // null recruitment, which later turns off both the ride note and the status polling.
        recId.startsWith("gc:") -> null to account.api.groupChat(recId.removePrefix("gc:")).conversationKey
        recId.startsWith("dm:") -> null to account.api.dm(recId.removePrefix("dm:")).conversationKey
        else -> account.api.recruitment(recId).let { it to it.conversationKey }
    }

    /**
     * coroutineScope keeps begin suspended while any child launched here is still running, so a
     * failing child fails the whole share.
     */
    private suspend fun begin(recId: String, until: Long) {
        coroutineScope {
            val account = Shared.account(this@ShareService)
            // Fetch the room and open its key.
            val (r, ck) = roomKey(account, recId)
            // A missing key or one that fails to open throws here, and onStartCommand's catch
            // turns that into stopSelf().
            if (ck == null) error("no key")
            val key = account.openKey(ck.sealedKey) ?: error("no key")
            // Groups and DMs have no recruitment, so no ride note.
            val offered = r?.kind == Recruitment.Kind.OFFER_RIDE
            val hosting = r?.my == Recruitment.My.HOST
            // A ride note exists only when the pickup place can be opened. Without one, show()
            // does nothing.
            val ride = r?.let { pickupOf(account, it)?.let { pickup -> RideNote(pickup, hosting, it.host.id, key, ck.version) } }
            // The host sends its own car details.
            if (hosting) ride?.carToSend = account.car()

            // Replaces the foreground notification with ride details, using the same ID.
            fun show() { ride?.let { nm.notify(ID, notification(it)) } }
            show()

            // Kept in live so reset() can send loc-off and stop the socket from outside this
            // coroutine.
            val ws = account.api.live(recId).also { live = it }
            ws.start(this)

            // Stop when the relay reports the room ended.
            launch { ws.ended.collect { if (it) stopSelf() } }
            launch {
                ws.events.collect { ev ->
                    if (ev["t"]?.jsonPrimitive?.content == "end") stopSelf()
                    if (ride?.onEvent(ev) == true) show()
                }
            }

            // Publish each fix; the host also updates its car position.
            callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    // Only the newest fix in a batch is used.
                    val loc = result.lastLocation ?: return
                    here.value = loc
                    if (hosting) ride?.let {
                        // moved() returns a car value only sometimes. When it is null, no car
                        // frame goes out; otherwise the car frame is sent before the loc frame.
                        it.moved(loc.latitude, loc.longitude)?.let { car -> ws.frame("car", Shared.cipher.sealCar(car, key, ck.version)) }
                        show()
                    }
                    // Every fix, whether hosting or not, is sent as a sealed "loc" frame tagged
                    // with the conversation key version.
                    ws.frame("loc", Shared.cipher.sealSpot(Spot(loc.latitude, loc.longitude), key, ck.version))
                }
            }
            fused.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, if (offered) RIDE_INTERVAL else INTERVAL).build(),
                callback!!,
                Looper.getMainLooper(),
            )
            // The id is passed only when a recruitment was found, so groups and DMs skip status
            // polling.
            stopWhenDone(account, recId.takeIf { r != null }, until)
        }
    }

    // Stops at `until` (epoch seconds) and, for a recruitment, once its
    // status leaves MATCHED/ACTIVE.
    private fun CoroutineScope.stopWhenDone(account: Account, recId: String?, until: Long) {
        if (until > 0) launch {
            // For example, until = now + 90 gives delay(90_000). An until already in the past
            // coerces to 0 and stops at once.
            delay((until - System.currentTimeMillis() / 1000).coerceAtLeast(0) * 1000)
            stopSelf()
        }
        if (recId == null) return
        launch {
            while (true) {
                // The first check comes after five minutes, not immediately.
                delay(CHECK)
                // A failed fetch never ends the share.
                val status = runCatching { account.api.recruitment(recId).status }.getOrNull()
                // A null status from a failed fetch keeps polling, and any status other than
                // MATCHED or ACTIVE stops the service.
                if (status != null && status != Recruitment.Status.MATCHED && status != Recruitment.Status.ACTIVE)
                    stopSelf()
            }
        }
    }

    // The pickup place of an offered ride, or null for anything else or when
    // the payload can't be opened.
    private fun pickupOf(account: Account, r: Recruitment): Place? {
        if (r.kind != Recruitment.Kind.OFFER_RIDE) return null
        // A null contentKey or one that fails to open yields null, so no ride note is made.
        val rk = r.contentKey?.let { account.openKey(it) } ?: return null
        return account.keys.decrypt(r.payload, rk)?.place
    }

    /**
     * Each frame is a JSON object {"t": type, "c": sealed payload}.
     */
    private fun Live.frame(t: String, c: String) = send(buildJsonObject { put("t", t); put("c", c) }.toString())

    /**
     * The job is cancelled first so its coroutines stop before the socket closes. loc-off is sent
     * before stop() so it goes out on the still-open connection.
     */
    private fun reset() {
        job?.cancel(); job = null
        callback?.let { fused.removeLocationUpdates(it) }; callback = null
        // Tell the room location sharing stopped.
        live?.send("""{"t":"loc-off"}""")
        live?.stop(); live = null
    }

    override fun onDestroy() {
        // reset() runs while live is still set, and the flows are cleared so observers see no
        // share.
        reset()
        sharing.value = null
        here.value = null
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The channel is created again on every call, since this builds both the first and the updated
     * notifications.
     */
    private fun notification(ride: RideNote? = null): Notification {
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "位置の共有", NotificationManager.IMPORTANCE_LOW),
        )
        val flags = PendingIntent.FLAG_IMMUTABLE
        // This intent reaches onStartCommand's STOP branch.
        val stop = PendingIntent.getService(this, 0, Intent(this, ShareService::class.java).setAction(STOP), flags)
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), flags)
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_beacon)
            .setContentTitle("位置を共有中")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(Notification.Action.Builder(null, "止める", stop).build())
        // When a ride note exists, the builder it returns from decorate() is built. Otherwise the
        // plain builder is used.
        return (ride?.decorate(n, this) ?: n).build()
    }
}
