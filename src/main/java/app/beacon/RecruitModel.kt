/*
 * Holds the Compose state behind the recruitment screens: the list, the open detail, the schedule,
 * notifications, the draft being edited and place-search hits. It drives every server call behind
 * that state. User actions go through run, which lets only one action run at a time via busy and
 * turns thrown errors into error text. act adds a reload of detail, a room sync and a list refresh
 * after each detail action. Encrypted payloads are opened with keys from account and cached per
 * id, while create, approve, invite and fixKeys seal new or existing keys for the right users and
 * devices. A LiveRoom stays open while hold calls outnumber release calls and chatOpen allows the
 * detail's chat.
 */
package app.beacon

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.beacon.core.Account
import app.beacon.core.Api
import app.beacon.core.ApiException
import app.beacon.core.ChatMessage
import app.beacon.core.Payload
import app.beacon.core.Place
import app.beacon.core.SharedPlace
import app.beacon.core.api.models.Group
import app.beacon.core.api.models.InviteRequest
import app.beacon.core.api.models.KeysPut
import app.beacon.core.api.models.LatLng
import app.beacon.core.api.models.Notification
import app.beacon.core.api.models.Participant
import app.beacon.core.api.models.Recruitment
import app.beacon.core.api.models.RecruitmentCreate
import app.beacon.core.api.models.SealedKey
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.beacon.core.api.models.Recruitment.Kind.GATHERING
import app.beacon.core.api.models.Recruitment.My.APPROVED
import app.beacon.core.api.models.Recruitment.My.HOST
import app.beacon.core.api.models.Recruitment.Status.ACTIVE
import app.beacon.core.api.models.Recruitment.Status.DONE
import app.beacon.core.api.models.Recruitment.Status.MATCHED

/**
 * Every public property is snapshot state, so composables that read it recompose when coroutines
 * in scope assign it.
 */
class RecruitModel(
    private val account: Account,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    /**
     * Read through account on every access rather than captured once at construction.
     */
    private val api: Api get() = account.api

    var recruitments by mutableStateOf<List<Recruitment>>(emptyList())
        private set
    var detail by mutableStateOf<Recruitment?>(null)
        private set
    var schedule by mutableStateOf<List<Recruitment>>(emptyList())
        private set
    var notifications by mutableStateOf<List<Notification>>(emptyList())
        private set
    /**
     * Counts notifications whose read flag is false as of the last refresh; readAll zeroes it only
     * after the server call succeeds.
     */
    var unread by mutableStateOf(0)
        private set
    /**
     * Public setter lets the editor write straight into it; create reads it and replaces it with
     * an empty Draft only after the server accepts.
     */
    var draft by mutableStateOf(Draft())
    var hits by mutableStateOf<List<Hit>>(emptyList())
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    /**
     * Last device fix as latitude to longitude; null until locate succeeds once.
     */
    var here by mutableStateOf<Pair<Double, Double>?>(null)
        private set
    var room by mutableStateOf<LiveRoom?>(null)
        private set
    /**
     * Built on first use, which the init purge triggers on an IO thread.
     */
    private val dao by lazy { Shared.chat(context).dao() }

    init {
        // Drop chat history and photos older than a year.
        scope.launch(Dispatchers.IO) {
            // Cutoff is in epoch seconds; at 40_000_000 it is 40_000_000 - 31_536_000 = 8_464_000.
            val cutoff = System.currentTimeMillis() / 1000L - YEAR
            // Wrapped so a failing database purge does not skip the photo purge.
            runCatching { dao.purge(cutoff) }
            ChatPhotos.purge(context, cutoff)
        }
    }

    /**
     * Decrypted payloads keyed by recruitment id; a cached entry wins even if a later cipher for
     * the same id differs.
     */
    private val payloads = mutableStateMapOf<String, Payload>()
    fun payload(r: Recruitment): Payload? = payload(r.id, r.payload, r.contentKey)
    fun payload(id: String, cipher: String, sealedKey: String?): Payload? {
        payloads[id]?.let { return it }
        // Returns null without caching when there is no sealed key or it cannot be opened, so a
        // later call retries.
        val key = sealedKey?.let { account.openKey(it) } ?: return null
        val decoded = account.keys.decrypt(cipher, key) ?: return null
        payloads[id] = decoded
        return decoded
    }
    fun history(recId: String): Flow<List<ChatMessage>> = dao.all(recId)

    /**
     * Number of screens currently holding the live room; myId caches the caller's own user id once
     * fetched.
     */
    private var holders = 0
    private var myId: String? = null
    fun hold() {
        holders++
        syncRoom()
    }
    /**
     * Closing waits LINGER (3 s), so a hold that arrives meanwhile, such as moving between two
     * chat screens, keeps the same room.
     */
    fun release() {
        holders--
        scope.launch {
            delay(LINGER)
            if (holders <= 0) closeAll()
        }
    }
    fun closeAll() {
        room?.stop()
        room = null
    }
    /**
     * Brings room in line with detail: keeps, replaces or closes it.
     */
    private fun syncRoom() {
        val rec = detail ?: return
        if (holders <= 0) return
        val key = rec.conversationKey?.takeIf { chatOpen(rec) }
        // An unchanged recruitment and key version keeps the room; a version bump from a rekey
        // closes it and reopens with the new key.
        if (key != null && room?.recId == rec.id && room?.version == key.version) return
        closeAll()
        if (key == null) return
        val conversationKey = account.openKey(key.sealedKey) ?: return
        scope.launch {
            val uid = myId
                ?: runCatching { api.me().id }.getOrNull()?.also { myId = it }
                ?: return@launch
            // Checked again after the suspension, because detail may have changed or another
            // launch may already have set room.
            if (detail?.id != rec.id || room != null) return@launch
            // The callback refetches detail via reload, which calls syncRoom again.
            val live = LiveRoom(account, dao, context, scope, rec.id, conversationKey, key.version, uid) {
                reload(rec.id)
            }
            live.start()
            room = live
        }
    }

    /**
     * A call made while another action is busy is dropped, so double taps send one request.
     */
    private fun run(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            runGuarded(block)
        }
    }

    /** 例外をメッセージにし、終わったら押下中フラグを下ろす共通ラッパ。 */
    private suspend fun runGuarded(block: suspend () -> Unit) {
        // finally clears busy whether the block returns or throws.
        try {
            block()
        } catch (e: ApiException) {
            error = errorText(e.code)
        } catch (e: IOException) {
            error = "接続できない"
        } catch (e: Exception) {
            error = e.message ?: "失敗"
        } finally {
            busy = false
        }
    }

    /**
     * The two fetches are independent; a failure leaves that part's state as it was and does not
     * stop the other.
     */
    fun refresh() = scope.launch {
        runCatching { api.recruitments() }.onSuccess {
            recruitments = it.recruitments
        }
        runCatching { api.notifications() }.onSuccess {
            notifications = it.notifications
            unread = it.notifications.count { n -> !n.read }
        }
    }

    /**
     * A failed or null fix returns quietly; uploading it to the server is best effort.
     */
    fun locate() = scope.launch {
        val loc = runCatching {
            LocationServices.getFusedLocationProviderClient(context)
                .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null).await()
        }.getOrNull() ?: return@launch
        here = loc.latitude to loc.longitude
        runCatching { api.putLocation(loc.latitude, loc.longitude) }
    }

    /**
     * 共有シートから下書きを始める。
     * URL / 本文を解析し、短縮リンクなら展開してからピン位置・名前を取り出す。
     */
    fun fromShare(text: String, subject: String = "", done: () -> Unit) = run {
        val s = SharedPlace.parse(text, subject)
        // 短縮リンクは展開してから読む
        val url = s.url?.let { if (SharedPlace.isShort(it)) withContext(Dispatchers.IO) { expand(it) } else it }
        // 名前：解析結果の名前 → 無ければ URL からの推測
        val name = s.name ?: url?.let { SharedPlace.nameOf(it) }
        // ピン位置：URL の座標から取る
        val coord = url?.let { SharedPlace.coords(it) }
        // A place exists only when coordinates were found, named UNNAMED_PLACE if no name; it
        // keeps the original shared URL, not the expanded one.
        val place = coord?.let { Place(name ?: UNNAMED_PLACE, it.first, it.second, s.url) }
        draft = Draft(sharedName = name, place = place, placeUrl = s.url, checkPlace = true)
        done()
    }

    // Follows redirects by hand so short links resolve to their final address.
    private fun expand(url: String): String {
        // At most MAX_HOPS requests; after five redirects the last Location is returned unchecked.
        var current = url
        repeat(MAX_HOPS) {
            // A URL that cannot be opened as HTTP ends the walk at the last good address.
            val connection = runCatching { URL(current).openConnection() as HttpURLConnection }.getOrNull() ?: return current
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = TIMEOUT
                connection.readTimeout = TIMEOUT
                // Network failures become -1, which is outside REDIRECTS and ends the walk.
                val code = runCatching { connection.responseCode }.getOrDefault(-1)
                if (code !in REDIRECTS) return current
                val next = connection.getHeaderField("Location") ?: return current
                // Resolving against the current URL keeps its scheme and host when Location holds
                // only a path.
                current = URL(URL(current), next).toString()
            } finally {
                connection.disconnect()
            }
        }
        return current
    }

    fun newDraftAt(lat: Double, lng: Double) {
        draft = Draft(place = Place(UNNAMED_PLACE, lat, lng), checkPlace = true)
    }

    /**
     * A user id starts a draft visible to that one user only.
     */
    fun newDraft(userId: String? = null) {
        draft = if (userId == null) Draft() else Draft(
            visibility = RecruitmentCreate.Visibility.USERS,
            userIds = setOf(userId),
        )
    }

    fun create(groups: List<Group>, done: (String) -> Unit) = run {
        val d = draft
        // With no place the action ends without error and busy is cleared.
        val place = d.place ?: return@run
        // itemKey encrypts the payload for the creator and audience (the content key); groupKey is
        // sealed only for the creator as the conversation key.
        val itemKey = account.keys.newKey()
        val groupKey = account.keys.newKey()
        val friends = api.friendKeys().users
        // Audience is friends filtered by the chosen visibility; GROUPS takes each selected
        // group's member ids that are also friends.
        val audience = when (d.visibility) {
            RecruitmentCreate.Visibility.ALL -> friends
            RecruitmentCreate.Visibility.GROUPS -> {
                val ids = groups.filter { it.id in d.groupIds }.flatMap { it.memberIds }.toSet()
                friends.filter { it.userId in ids }
            }
            RecruitmentCreate.Visibility.USERS -> friends.filter { it.userId in d.userIds }
        }
        // One sealed copy of itemKey for the creator's own devices plus copies for each audience
        // friend's devices.
        val body = account.sealForMine(itemKey) +
            audience.flatMap { account.sealFor(itemKey, it.userId, it.accountPublicKey, it.devices) }
        // The exact place travels only inside this encrypted payload; the request carries Api.grid
        // of each coordinate.
        val payload = account.keys.encrypt(Payload(d.title.trim(), place, d.dest), itemKey)

        val result = api.createRecruitment(
            RecruitmentCreate(
                kind = if (d.ride) RecruitmentCreate.Kind.OFFER_RIDE else RecruitmentCreate.Kind.GATHERING,
                timeMode = d.timeMode,
                grid = LatLng(Api.grid(place.lat), Api.grid(place.lng)),
                capacity = d.capacity,
                visibility = d.visibility,
                payload = payload,
                contentKeys = body,
                startsAt = if (d.timeMode != RecruitmentCreate.TimeMode.NOW) d.startsAt else null,
                endsAt = if (d.timeMode == RecruitmentCreate.TimeMode.RANGE) d.endsAt else null,
                deadlineAt = d.deadlineAt,
                groupIds = if (d.visibility == RecruitmentCreate.Visibility.GROUPS) d.groupIds.toList() else null,
                userIds = if (d.visibility == RecruitmentCreate.Visibility.USERS) d.userIds.toList() else null,
                allowFof = d.allowFof,
                conversationKeys = account.sealForMine(groupKey),
            ),
        )
        // On any exception the draft is kept, so the user can retry.
        draft = Draft()
        refresh()
        done(result.id)
    }

    /**
     * 場所を検索する（Mapbox Geocoding v6・日本限定・near があればその近くを優先）。
     */
    suspend fun search(q: String, near: Pair<Double, Double>?) {
        // A blank query clears hits without a request.
        if (q.isBlank()) {
            hits = emptyList()
            return
        }
        val token = context.getString(R.string.mapbox_access_token)
        // near is latitude then longitude, but proximity takes longitude first, hence second
        // before first.
        val prox = near?.let { "&proximity=" + Api.grid(it.second) + "," + Api.grid(it.first) }.orEmpty()
        // The base address can be replaced through the beacon.geocode system property.
        val url = System.getProperty("beacon.geocode", "https://api.mapbox.com") + "/search/geocode/v6/forward?q=" +
            URLEncoder.encode(q, "UTF-8") + "&language=ja&country=jp&limit=6" + prox +
            "&access_token=" + token
        // 失敗は空として扱う
        hits = runCatching { withContext(Dispatchers.IO) { geocode(url) } }.getOrDefault(emptyList())
    }

    private fun geocode(url: String): List<Hit> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            val text = connection.inputStream.bufferedReader().readText()
            // Missing fields throw through !!, which search's runCatching turns into an empty
            // list.
            val features = Json.parseToJsonElement(text).jsonObject["features"]!!.jsonArray
            return features.map { feature ->
                val properties = feature.jsonObject["properties"]!!.jsonObject
                val coordinates = feature.jsonObject["geometry"]!!.jsonObject["coordinates"]!!.jsonArray
                Hit(
                    properties["name"]?.jsonPrimitive?.content ?: "",
                    properties["place_formatted"]?.jsonPrimitive?.content ?: "",
                    coordinates[1].jsonPrimitive.double,
                    coordinates[0].jsonPrimitive.double,
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    fun clearHits() { hits = emptyList() }

    /**
     * Clearing detail first keeps the previous recruitment off screen; the refetch after fixKeys
     * shows the new key version and keyless list.
     */
    fun open(id: String) = run {
        detail = null
        var rec = api.recruitment(id)
        if (fixKeys(rec)) rec = api.recruitment(id)
        detail = rec
        syncRoom()
    }

    // Reseals the conversation key when the server asks for a rekey or reports members without a key.
    private suspend fun fixKeys(rec: Recruitment): Boolean = runCatching {
        // Without a conversation key there is nothing to reseal.
        val current = rec.conversationKey ?: return@runCatching false
        val approved = rec.participants.orEmpty()
            .filter { it.status == Participant.Status.APPROVED }
            .map { it.id }
        val me = myId ?: api.me().id.also { myId = it }
        // A rekey makes a new key, seals it for the caller and each approved participant, and
        // stores it as version current + 1.
        if (rec.rekey == true) {
            val next = account.keys.newKey()
            val sealed = account.sealForMine(next) + approved.flatMap { sealForUser(next, it) }
            api.putKeys(rec.id, KeysPut(KeysPut.KeyType.CONVERSATION, current.version + 1, sealed))
            true
        } else {
            // Otherwise only users listed in keyless get the current key, at the same version.
            val missing = rec.keyless.orEmpty()
            if (missing.isEmpty()) return@runCatching false
            val conversationKey = account.openKey(current.sealedKey) ?: return@runCatching false
            val sealed = missing.flatMap {
                if (it == me) account.sealForMine(conversationKey) else sealForUser(conversationKey, it)
            }
            // A device of mine approved since also gets the content key, so it reads the text.
            if (me in missing) rec.contentKey?.let { account.openKey(it) }?.let { api.putKeys(rec.id, KeysPut(KeysPut.KeyType.CONTENT, 1, account.sealForMine(it))) }
            // Returns true only when keys were written, which makes open fetch again.
            if (sealed.isNotEmpty()) {
                api.putKeys(rec.id, KeysPut(KeysPut.KeyType.CONVERSATION, current.version, sealed))
                true
            } else false
        }
    }.getOrDefault(false)

    /**
     * The recruitment is captured when the action starts; block uses it even if detail changes
     * while it runs.
     */
    private fun act(block: suspend (Recruitment) -> Unit) {
        val rec = detail ?: return
        run {
            block(rec)
            detail = api.recruitment(rec.id)
            syncRoom()
            refresh()
        }
    }
    fun join() = act { api.join(it.id) }
    fun startRide() = act { api.startRide(it.id) }
    fun leave() = act { api.leave(it.id) }
    fun cancel() = act { api.cancelRecruitment(it.id) }
    fun done() = act { api.doneRecruitment(it.id) }
    fun reject(uid: String) = act { api.reject(it.id, uid) }
    fun remove(uid: String) = act { api.removeParticipant(it.id, uid) }
    /**
     * The new member's conversation key is sealed and sent with the approval; if the key is
     * missing or cannot be opened, an empty list is sent.
     */
    fun approve(uid: String) = act {
        val sealed = it.conversationKey?.let { ck ->
            account.openKey(ck.sealedKey)?.let { key -> sealForUser(key, uid) }
        } ?: emptyList()
        api.approve(it.id, uid, sealed)
    }

    /**
     * Assigns only if the same recruitment is still open, but syncs the room either way.
     */
    private fun reload(id: String) = scope.launch {
        runCatching { api.recruitment(id) }
            .onSuccess {
                if (detail?.id == id) detail = it
                syncRoom()
            }
    }

    /**
     * Fetches the target's account key and devices on each call.
     */
    private suspend fun sealForUser(key: ByteArray, uid: String): List<SealedKey> {
        val target = api.userKeys(uid)
        return account.sealFor(key, uid, target.accountPublicKey, target.devices)
    }

    fun invitable(): List<Recruitment> = recruitments.filter {
        (it.my == Recruitment.My.HOST || it.my == Recruitment.My.APPROVED) &&
            (it.status == Recruitment.Status.OPEN || it.status == Recruitment.Status.MATCHED)
    }

    /** 募集にユーザーを招待する（内容鍵をその人向けに封をして渡す）。 */
    fun invite(r: Recruitment, uid: String, done: () -> Unit) = run {
        // Throwing here ends the action with this message as error text through runGuarded.
        val key = r.contentKey?.let { account.openKey(it) } ?: throw IllegalStateException("鍵がありません")
        api.inviteTo(r.id, InviteRequest(uid, sealForUser(key, uid)))
        done()
    }

    fun loadSchedule() = run {
        schedule = api.schedule().recruitments
    }

    fun readAll() = scope.launch {
        runCatching { api.readNotifications() }
            .onSuccess {
                unread = 0
            }
    }

    private companion object {
        /**
         * LINGER and TIMEOUT are milliseconds; YEAR is 365 days in seconds.
         */
        const val LINGER = 3_000L
        const val MAX_HOPS = 5
        const val TIMEOUT = 5_000
        const val YEAR = 31_536_000L
        val REDIRECTS = 301..308
    }
}

/**
 * Seconds in one day, compared with endedAt in epoch seconds.
 */
private const val DAY = 86400L

const val UNNAMED_PLACE = "場所"

/** 主催者と承認済みの参加者にだけチャットと位置を開く規則。終わった募集のチャットは1日だけ開いておく */

fun chatOpen(r: Recruitment): Boolean =
    (r.my == HOST || r.my == APPROVED) && when (r.status) {
        MATCHED, ACTIVE -> true
        // A finished chat stays open for one day after endedAt; with endedAt 1_000 it is open
        // while now is before 87_400, and a missing endedAt counts as 0.
        DONE -> (r.endedAt ?: 0L) + DAY > System.currentTimeMillis() / 1000
        else -> false
    }

/**
 * Location opens to the host and approved members during ACTIVE, and during MATCHED only for
 * gatherings.
 */
fun locOpen(r: Recruitment) =
    (r.my == HOST || r.my == APPROVED) &&
        (r.status == ACTIVE || (r.status == MATCHED && r.kind == GATHERING))
