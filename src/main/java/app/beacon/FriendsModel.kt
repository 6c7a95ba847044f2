/*
 * Holds the Compose state behind the signed-in screens (the user's own data, friends, groups,
 * official events, badges, settings, devices and images) and changes it through two launch helpers
 * on the given scope. work runs one user action at a time: it drops a call while busy is set,
 * clears error and launches the block through runBusy. quiet launches background loads through
 * loadBlock without touching busy. Most actions call the Api and then reload the list they
 * changed, and reopen reloads the open profile when it belongs to the affected user. Images go
 * through image and then cached (memory, then a cache directory), and land in a state map that
 * makes the screen recompose.
 */
package app.beacon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.pm.PackageInfoCompat
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import app.beacon.core.Account
import app.beacon.core.Api
import app.beacon.core.Car
import app.beacon.core.b64
import app.beacon.core.api.models.Announcement
import app.beacon.core.api.models.AppVersion
import app.beacon.core.api.models.AvailabilityValue
import app.beacon.core.api.models.Badge
import app.beacon.core.api.models.BlockList
import app.beacon.core.api.models.Device
import app.beacon.core.api.models.FoundUser
import app.beacon.core.api.models.Friend
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.FriendRequestResult
import app.beacon.core.api.models.FriendRequests
import app.beacon.core.api.models.Group
import app.beacon.core.api.models.GroupCreate
import app.beacon.core.api.models.Me
import app.beacon.core.api.models.Official
import app.beacon.core.api.models.OfficialEvent
import app.beacon.core.api.models.OfficialEventCreate
import app.beacon.core.api.models.OfficialEventDetail
import app.beacon.core.api.models.OfficialStatus
import app.beacon.core.api.models.PasskeyInfo
import app.beacon.core.api.models.Profile
import app.beacon.core.api.models.ProfilePatch
import app.beacon.core.api.models.ReportCreate
import app.beacon.core.api.models.Settings
import app.beacon.core.api.models.SettingsPatch
import app.beacon.core.api.models.SignupInviteList
import app.beacon.core.api.models.Suggestion
import app.beacon.core.api.models.TotpSetup
import app.beacon.core.api.models.Venue
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 自分・友達・プロフィールまわりの画面の状態。通信は渡されたscopeで走らせる。
 */
class FriendsModel(
    internal val account: Account,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    /**
     * Read through account on every access, so this is whichever Api the account holds at the time
     * of the call.
     */
    internal val api: Api get() = account.api

    /** 安全番号の画面に出すもの。keyは相手のアカウント公開鍵 */
    class Safety(val trust: Account.Trust, val numbers: List<String>, val key: ByteArray)

    /**
     * Each property is Compose state, so screens that read it recompose when a load or action
     * assigns it. Most setters are private, so changes go through this model's methods.
     */
    var me by mutableStateOf<Me?>(null)
        private set
    var profile by mutableStateOf<Profile?>(null)
        private set
    var friends by mutableStateOf<List<Friend>>(emptyList())
        private set
    var groups by mutableStateOf<List<Group>>(emptyList())
        internal set
    var found by mutableStateOf<List<FoundUser>>(emptyList())
        internal set
    var lastQuery by mutableStateOf("")
        internal set
    var myState by mutableStateOf<AvailabilityValue?>(null)
        internal set
    var badges by mutableStateOf<List<Badge>>(emptyList())
        private set
    var car by mutableStateOf<Car?>(null)
        private set
    var settings by mutableStateOf<Settings?>(null)
        private set
    var devices by mutableStateOf<List<Device>>(emptyList())
        private set
    var blocks by mutableStateOf(BlockList(emptyList()))
        private set
    var passkeys by mutableStateOf<List<PasskeyInfo>>(emptyList())
        private set
    var totpSetup by mutableStateOf<TotpSetup?>(null)
        private set
    var signupInvites by mutableStateOf<SignupInviteList?>(null)
        private set
    var officialEvents by mutableStateOf<List<OfficialEvent>>(emptyList())
        private set
    var venue by mutableStateOf<Venue?>(null)
        private set
    var officials by mutableStateOf<List<Official>>(emptyList())
        private set
    var announcements by mutableStateOf<List<Announcement>>(emptyList())
        private set
    var event by mutableStateOf<OfficialEventDetail?>(null)
        private set
    /**
     * Set only by findUpdate. It is true when the server's version is not above the installed
     * version code.
     */
    var upToDate by mutableStateOf(false)
        private set
    /** 更新の知らせに出す新しい版（nullなら出さない）と、入れている最中か、入れられなかったか */
    var update by mutableStateOf<AppVersion?>(null)
    var updating by mutableStateOf(false)
        private set
    var updateFailed by mutableStateOf(false)
        private set
    var official by mutableStateOf(false)
        private set
    /**
     * The report being written, paired with a String. report sends its first part with the chosen
     * reason and note, and does nothing while this is null.
     */
    var reportDraft by mutableStateOf<Pair<ReportCreate, String>?>(null)
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * JvmName keeps the JVM names of these functions apart from the generated private setters of
     * error, busy and badges, which would otherwise have the same erased signature.
     */
    @JvmName("putError") internal fun setError(text: String) { error = text }
    @JvmName("putBusy") internal fun setBusy(on: Boolean) { busy = on }
    /**
     * badges has a private setter and only this function assigns it, so every path that stores
     * badges (loadBadges, saveBadges, checkinFlow) keeps the list in byShownOrder.
     */
    @JvmName("putBadges") internal fun setBadges(list: List<Badge>) { badges = list.sortedWith(byShownOrder) }

    // One action at a time (a call while busy is dropped); loads run beside it and stay silent.
    private fun work(block: suspend () -> Unit) {
        // busy is set before the launch, so a second tap that arrives before the coroutine starts
        // is already dropped.
        if (busy) return
        busy = true
        error = null
        scope.launch { runBusy(block) }
    }

    private fun quiet(block: suspend () -> Unit) {
        scope.launch { loadBlock(block) }
    }

    /**
     * Six separate launches, so their results arrive in no fixed order. myState stays null when
     * the server reports no status.
     */
    fun refresh() {
        quiet { me = api.me() }
        quiet { friends = api.friends().friends }
        quiet { officialEvents = api.officialEvents().events }
        quiet { myState = api.availability().takeIf { it.status != null } }
        quiet { official = api.myOfficial().status == OfficialStatus.Status.APPROVED }
        // A device approved since the last refresh takes the account key now.
        quiet { account.pickUp() }
    }

    /**
     * Each loader replaces one property when its request returns. Calling a loader again just
     * launches another request.
     */
    fun loadGroups() = quiet { groups = api.groups().groups }
    fun loadBadges() = quiet { setBadges(api.myBadges().badges) }
    fun loadCar() = quiet { car = account.car() }
    fun loadDevices() = quiet { devices = api.devices().devices }
    fun loadBlocks() = quiet { blocks = api.blocks() }
    fun loadSettings() = quiet { settings = api.settings() }
    fun loadPasskeys() = quiet { passkeys = api.passkeys().passkeys }
    fun loadTotpSetup() = quiet { totpSetup = account.totpSetup() }
    fun loadSignupInvites() = quiet { signupInvites = api.signupInvites() }
    fun loadVenue(id: String) = quiet { venue = api.venue(id) }
    fun openProfile(id: String) = quiet { profile = api.user(id) }
    fun openEvent(id: String) = quiet { event = api.officialEvent(id) }

    /** 公式アカウントの一覧と、見えているイベントとそのお知らせ(新しい順) */
    fun loadOfficials() {
        quiet { officials = api.officials().officials }
        quiet {
            officialEvents = api.officialEvents().events
            announcements = officialEvents.flatMap { api.officialEvent(it.id).announcements }.sortedByDescending { it.createdAt }
        }
    }

    /** 公式イベントを作る。画像があれば正方形のJPEGにして載せる */
    fun createEvent(e: OfficialEventCreate, image: (() -> Bitmap?)?, done: (String) -> Unit) = work {
        val id = api.createOfficialEvent(e).id
        image?.let { withContext(Dispatchers.Default) { pickEventJpeg(it) } }?.let { api.putOfficialEventImage(id, it) }
        officialEvents = api.officialEvents().events
        done(id)
    }

    /**
     * Reloads both the open event detail and the event list after joining or leaving.
     */
    fun join(id: String, on: Boolean) = work {
        api.joinOfficial(id, on)
        event = api.officialEvent(id)
        officialEvents = api.officialEvents().events
    }

    /**
     * The body is trimmed before it is sent. done runs only after the detail, with its
     * announcements, has been reloaded.
     */
    fun announce(id: String, body: String, done: () -> Unit) = work {
        api.announce(id, body.trim())
        event = api.officialEvent(id)
        done()
    }

    /**
     * Like join, this reloads the detail and the list so the cancelled state shows in both.
     */
    fun cancelEvent(id: String) = work {
        api.cancelOfficialEvent(id)
        event = api.officialEvent(id)
        officialEvents = api.officialEvents().events
    }

    // The profile on screen follows what is done to its person.
    private suspend fun reopen(id: String) { if (profile?.id == id) profile = api.user(id) }

    // ── images: bytes cached by id and version, decoded once into Compose state ──
    private val images = mutableStateMapOf<String, ImageBitmap>()
    /**
     * Keys already requested. Because asked.add returns false on a repeat, each id@version is
     * fetched at most once, even though image is called on every recomposition before the bitmap
     * arrives.
     */
    private val asked = mutableSetOf<String>()
    /**
     * Raw bytes keyed by the file name that cached builds. The maxSize passed is 8 shl 20 =
     * 8,388,608.
     */
    private val memory = LruCache<String, ByteArray>(8 shl 20)

    /**
     * Returns the decoded bitmap when it is present. Otherwise it returns null while a quiet load
     * gets the bytes through imageBytes and decodes them off the main thread. Storing the bitmap
     * into the state map recomposes the caller, which gets it on the next call. A null version
     * asks for nothing. A decode that returns null stores nothing, and because the key stays in
     * asked it is not asked for again.
     */
    private fun image(key: String, version: String?, fetch: suspend (String) -> ByteArray): ImageBitmap? {
        if (version == null) return null
        val k = "$key@$version"
        images[k]?.let { return it }
        if (asked.add(k)) quiet {
            val bytes = imageBytes(key, version, fetch)
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }?.let { images[k] = it.asImageBitmap() }
        }
        return null
    }

    /**
     * Keys carry a kind prefix, so an avatar, banner, event image or post image with the same id
     * never share an entry. postImage always uses version "0", so a post image is fetched once and
     * then kept.
     */
    fun avatar(id: String, version: String?) = image("avatar_$id", version) { api.avatar(id, it) }
    fun banner(id: String, version: String?) = image("banner_$id", version) { api.banner(id, it) }
    fun eventImage(eventId: String, image: String?) = image("event_$eventId", image) { api.officialEventImage(eventId, it) }
    fun postImage(postId: String) = image("post_$postId", "0") { api.officialPostImage(postId) }

    /** Memory first, then the cache dir; a new version replaces the files of older ones. */
    internal suspend fun cached(id: String, version: String, fetch: suspend (String) -> ByteArray): ByteArray {
        // For example, id avatar_u1 and version v2 give avatar_u1@v2. Characters outside A–Z, a–z,
        // 0–9, '.', '_' and '-' become '_', so the name stays one path segment.
        val name = safe(id) + "@" + safe(version)
        memory.get(name)?.let { return it }
        val dir = File(context.cacheDir, "images").apply { mkdirs() }
        val file = File(dir, name)
        // The file is read on IO, and fetch is called only when the file is missing. If fetch
        // throws, nothing is written or cached.
        val bytes = withContext(Dispatchers.IO) { if (file.exists()) file.readBytes() else null } ?: fetch(version).also { b ->
            withContext(Dispatchers.IO) {
                // Deletes every file of this id before writing, including the one being replaced.
                // The trailing @ keeps avatar_u1 from matching avatar_u10.
                dir.listFiles { f -> f.name.startsWith(safe(id) + "@") }?.forEach { it.delete() }
                file.writeBytes(b)
            }
        }
        // Stored in memory whether it was read from disk or fetched, so the next call for this
        // name skips the disk.
        memory.put(name, bytes)
        return bytes
    }

    private fun safe(s: String) = s.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /**
     * Encodes on Default. A null JPEG ends the action without any request. Only the avatar URL
     * inside me is updated, and a null me stays null.
     */
    fun uploadAvatar(decode: () -> Bitmap?) = work {
        val jpeg = withContext(Dispatchers.Default) { uploadAvatarJpeg(decode) } ?: return@work
        val r = api.putAvatar(jpeg)
        me = me?.copy(avatarUrl = r.avatar)
    }

    /**
     * Follows the same flow as uploadAvatar, writing the returned value into the banner of me.
     */
    fun uploadBanner(decode: () -> Bitmap?) = work {
        val jpeg = withContext(Dispatchers.Default) { uploadBannerJpeg(decode) } ?: return@work
        val r = api.putBanner(jpeg)
        me = me?.copy(banner = r.avatar)
    }

    fun deleteBanner() = work {
        api.deleteBanner()
        me = me?.copy(banner = null)
    }

    /**
     * me is reloaded after the patch, so it shows what the server stored. done runs only when both
     * calls return.
     */
    fun saveProfile(displayName: String, handle: String, bio: String, done: () -> Unit) = work {
        api.patchMe(ProfilePatch(displayName, handle, bio))
        me = api.me()
        done()
    }

    /**
     * The list is read back from the server and goes through setBadges, so its order follows
     * byShownOrder, not ids.
     */
    fun saveBadges(ids: List<String>, done: () -> Unit) = work {
        api.putMyBadges(ids)
        setBadges(api.myBadges().badges)
        done()
    }

    /**
     * Sets your availability. A non-null [status] with an optional expiry
     * ([until]); a null [status] clears it.
     */
    fun setState(status: AvailabilityValue.Status?, until: Long?) = work {
        // Expiry is dropped when clearing, so a null status never keeps one.
        val av = AvailabilityValue(status, if (status == null) null else until)
        api.putAvailability(av); myState = if (status != null) av else null
    }

    /** Creates (id == null) or renames/re-rosters a group, syncing its mute flag. */
    fun saveGroup(
        id: String?, name: String, members: List<String>, muted: Boolean, done: () -> Unit,
    ) = work {
        val gid = if (id == null) {
            api.createGroup(GroupCreate(name, members)).id
        } else {
            api.renameGroup(id, name); api.putGroupMembers(id, members); id
        }
        // Compared against the pre-refresh list; a new group isn't cached yet, so counts as unmuted.
        if (muted != (groups.find { it.id == gid }?.muted ?: false)) api.mute(gid, true, muted)
        groups = api.groups().groups
        done()
    }

    fun deleteGroup(id: String, done: () -> Unit) = work {
        api.deleteGroup(id)
        groups = api.groups().groups
        done()
    }

    /**
     * car takes the passed value once account.saveCar returns, without reading it back from the
     * server.
     */
    fun saveCar(c: Car, done: () -> Unit) = work {
        account.saveCar(c)
        car = c
        done()
    }

    // 形式は beacon:checkin:<eventId>:<code>
    fun checkinFlow(text: String, eventId: String, here: Pair<Double, Double>?, done: (Badge) -> Unit) = work {
        // For example, "beacon:checkin:e1:XY12" with eventId e1 splits into four parts and sends
        // XY12 as the code.
        val parts = text.split(":")
        // Exactly four colon-separated parts are required, and the prefix must name this eventId, so a
        // code containing ':' is rejected.
        if (parts.size != 4 || parts.take(3) != listOf("beacon", "checkin", eventId)) {
            setError(errorText("bad_code"))
            return@work
        }
        // Without a location the action ends with this error before any request is made.
        val location = here ?: run {
            setError("現在地を取れません")
            return@work
        }
        val badge = api.checkin(eventId, parts[3], location.first, location.second)
        setBadges(api.myBadges().badges)
        // done fires only if the refreshed badge list contains the returned badge.
        badges.firstOrNull { it.id == badge.id }?.let(done)
    }

    // フラグメントに32バイトの鍵があれば、招待相手の鍵として検証する。
    fun openInvite(uri: Uri, open: (String) -> Unit) = work {
        // For example, a path /x/abc gives the segments [x, abc], and abc is the invite id.
        val parts = uri.pathSegments
        // The invite id is the second path segment; without it, nothing happens.
        val invite = parts.getOrNull(1) ?: return@work
        val peer = api.invite(invite)
        // A fragment that fails to decode or is not 32 bytes is ignored, and open still runs.
        uri.fragment?.let { tail ->
            runCatching { FriendsModel.unb64(tail) }.getOrNull()?.takeIf { it.size == 32 }?.let { account.verify(peer.id, it) }
        }
        // open runs with the peer's id whether or not a key was verified.
        open(peer.id)
    }

    /** 招待リンク。#の後ろに自分の公開鍵を付ける。reusableなら前に作ったものを使い回す */
    private var reusableUrl: String? = null
    /**
     * A reusable link is created once per model and then returned from memory. A non-reusable call
     * always creates a new invite and leaves the stored one alone. With no account key, the link
     * has no # part.
     */
    suspend fun inviteUrl(reusable: Boolean): String {
        if (reusable) reusableUrl?.let { return it }
        val url = api.createInvite().url + (account.publicKey?.let { "#" + b64(it) } ?: "")
        if (reusable) reusableUrl = url
        return url
    }

    /**
     * Any failure, in the request or in decoding the key, gives null. With no account key of my
     * own, numbers is an empty list.
     */
    suspend fun safety(id: String): Safety? = runCatching {
        val key = FriendsModel.unb64(api.userKeys(id).accountPublicKey)
        Safety(account.trust(id, key), account.safetyNumber(key) ?: emptyList(), key)
    }.getOrNull()

    /**
     * Pins this key and marks the user verified, so trust reports VERIFIED until a different key
     * is seen.
     */
    fun markVerified(id: String, key: ByteArray) = account.verify(id, key)

    /**
     * Flips following locally in found and officials instead of reloading them, then reloads the
     * events and the open profile.
     */
    fun follow(officialId: String, on: Boolean) = work {
        api.follow(officialId, on)
        found = found.map { if (it.id == officialId) it.copy(following = on) else it }
        officials = officials.map { if (it.id == officialId) it.copy(following = on) else it }
        officialEvents = api.officialEvents().events
        reopen(officialId)
    }

    fun mute(userId: String, on: Boolean) = work {
        api.mute(userId, false, on)
        friends = api.friends().friends
        reopen(userId)
    }

    /** 通報の下書きを理由と補足を付けて送る。 */
    fun report(reason: ReportCreate.Reason, note: String?, done: () -> Unit) = work {
        // Does nothing when no draft is held. The arguments replace the draft's reason and note.
        val d = reportDraft ?: return@work
        api.report(d.first.copy(reason = reason, note = note))
        done()
    }

    /**
     * Reloads both the friend list and the block list after blocking.
     */
    fun block(id: String) = work {
        api.block(id)
        friends = api.friends().friends
        blocks = api.blocks()
    }

    fun unblock(id: String) = work {
        api.unblock(id)
        blocks = api.blocks()
    }

    /**
     * A property whose setter starts an action. Reading gives false until settings load. A set
     * while busy is dropped, so the value does not change. After the patch, settings is updated
     * locally and stays null if it was never loaded.
     */
    var suggestable: Boolean
        get() = settings?.suggestable == true
        set(on) = work {
            api.patchSettings(SettingsPatch(suggestable = on))
            settings = settings?.copy(suggestable = on)
        }

    /** Certifies a device of mine that waits for approval. */
    fun approve(id: String) = work {
        // loadDevices is a quiet load, so the device list refreshes in the background once the
        // approval returns.
        account.approve(id)
        loadDevices()
    }

    fun revoke(id: String) = work {
        api.deleteDevice(id)
        devices = api.devices().devices
    }

    /** 届いた・出した友達申請と、おすすめの人 */
    var requests by mutableStateOf(FriendRequests(emptyList(), emptyList()))
        private set
    var suggestions by mutableStateOf<List<Suggestion>>(emptyList())
        private set

    fun loadRequests() {
        quiet { requests = api.friendRequests() }
        quiet { suggestions = api.suggestions().suggestions }
    }

    /** 友達申請を送る。相手からも来ていれば、そのまま友達になる */
    fun request(userId: String) = work {
        // A FRIEND result makes the relation FRIEND at once and reloads friends. Any other result
        // shows the person as OUTGOING. The person is removed from suggestions either way.
        val r = api.requestFriend(FriendRequest(userId = userId))
        val now = if (r.status == FriendRequestResult.Status.FRIEND) FoundUser.Relation.FRIEND else FoundUser.Relation.OUTGOING
        found = found.map { if (it.id == userId) it.copy(relation = now) else it }
        suggestions = suggestions.filter { it.id != userId }
        requests = api.friendRequests()
        if (now == FoundUser.Relation.FRIEND) friends = api.friends().friends
        reopen(userId)
    }

    /** 届いた申請に答える */
    fun answer(userId: String, accept: Boolean) = work {
        // Declining sets the relation in search results to NONE. Only accepting reloads the friend
        // list.
        if (accept) api.acceptFriend(userId) else api.declineFriend(userId)
        val now = if (accept) FoundUser.Relation.FRIEND else FoundUser.Relation.NONE
        found = found.map { if (it.id == userId) it.copy(relation = now) else it }
        requests = api.friendRequests()
        if (accept) friends = api.friends().friends
        reopen(userId)
    }

    /** 出した申請を取り消す */
    fun withdraw(userId: String) = work {
        // withdraw and unfriend both call deleteFriend. They differ only in which list is reloaded
        // afterwards.
        api.deleteFriend(userId)
        requests = api.friendRequests()
        reopen(userId)
    }

    /** 友達をやめる */
    fun unfriend(userId: String) = work {
        api.deleteFriend(userId)
        friends = api.friends().friends
        reopen(userId)
    }

    fun saveSettings(p: SettingsPatch) = work {
        api.patchSettings(p)
        settings = api.settings()
    }

    /** 通知を止める時間（0時からの分）。null で止めない */
    fun setQuiet(start: Int?, end: Int?) = work {
        // For example, 22:00 to 07:00 is start 1320 and end 420. settings is reloaded from the
        // server afterwards.
        api.setQuiet(start, end)
        settings = api.settings()
    }

    /** [done] gets the recovery codes the server issued, to be shown once. */
    fun enableTotp(code: String, done: (List<String>?) -> Unit) = work {
        // me is reloaded before done is called. The codes may be null when the server issued none.
        val codes = account.totpVerify(code)
        me = api.me()
        done(codes)
    }

    /** 新しいパスキーを作って登録する（サーバーの作成オプションをそのまま渡す）。 */
    internal suspend fun createPasskey(activity: Context) {
        // Errors from Credential Manager, such as the user cancelling, are thrown to the caller.
        // Being suspend and outside work, this can also run inside LoginModel's go.
        val r = CredentialManager.create(activity)
            .createCredential(activity, CreatePublicKeyCredentialRequest(account.passkeyRegisterOptions()))
        account.registerPasskey((r as CreatePublicKeyCredentialResponse).registrationResponseJson)
    }

    fun addPasskey(activity: Context) = work {
        createPasskey(activity)
        passkeys = api.passkeys().passkeys
    }

    fun removePasskey(id: String) = work {
        api.deletePasskey(id)
        passkeys = api.passkeys().passkeys
    }

    fun createSignupInvite(done: (String) -> Unit) = work {
        val invite = api.createSignupInvite()
        signupInvites = api.signupInvites()
        done(invite.link)
    }

    fun revokeSignupInvite(code: String) = work {
        api.deleteSignupInvite(code)
        signupInvites = api.signupInvites()
    }

    /**
     * Unlike checkUpdateQuietly, this marks busy and can show an error.
     */
    fun checkUpdate() = work { findUpdate() }

    /** 起動時の確認: 押下中にせず、失敗も出さない */
    fun checkUpdateQuietly() = quiet { findUpdate() }

    /** 公式アカウントは creator 系統を見る。新しい版があれば更新の知らせを出し、なければ「最新」 */
    private suspend fun findUpdate() {
        // official chooses which release line the server is asked about. For example, server
        // version 42 against installed version code 41 sets upToDate false and stores v in update.
        // findUpdate never clears update.
        val official = api.myOfficial().status == OfficialStatus.Status.APPROVED
        val v = api.appVersion(official)
        val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        upToDate = v.version <= installed
        if (!upToDate) update = v
    }

    /** 知らせの「更新」: APKを落として照合し、入れる。失敗は知らせに出す */
    fun install(v: AppVersion) = scope.launch {
        // Runs outside work, so busy is untouched and this can start while another action runs. A
        // thrown failure sets updateFailed and keeps the notice; success clears update.
        updating = true
        updateFailed = runCatching { Updater.install(context, v) }.isFailure
        updating = false
        if (!updateFailed) update = null
    }

    /**
     * Opens the DONATE page in a Custom Tab from the given context.
     */
    fun openDonate(ctx: Context) =
        CustomTabsIntent.Builder().build().launchUrl(ctx, Uri.parse(DONATE))

    companion object {
        private const val DONATE = "https://signal.org/donate/"
        private const val AVATAR = 512
        private const val BANNER_W = 1500
        private const val QUALITY = 85

        /** 中央を正方形に切り抜いて AVATAR 四方の JPEG にする */
        fun squareJpeg(b: Bitmap): ByteArray {
            // For example, 4000×3000 gives side 3000, cropped from x 500 and y 0, then scaled to
            // 512×512. A 300×400 image becomes 300×300, since it is never scaled up.
            val side = minOf(b.width, b.height)
            val square = Bitmap.createBitmap(b, (b.width - side) / 2, (b.height - side) / 2, side, side)
            return jpeg(Bitmap.createScaledBitmap(square, minOf(side, AVATAR), minOf(side, AVATAR), true))
        }

        /** 中央を3:1に切り抜いて幅 BANNER_W までの JPEG にする */
        fun bannerJpeg(b: Bitmap): ByteArray {
            // For example, 6000×2000 gives h 2000, w 6000 and scale 0.25, so 1500×500. 1000×2000
            // gives h 333 and w 999, cropped from y 833 with scale 1, so 999×333.
            val h = minOf(b.height, b.width / 3)
            val w = h * 3
            val crop = Bitmap.createBitmap(b, (b.width - w) / 2, (b.height - h) / 2, w, h)
            val scale = minOf(1f, BANNER_W.toFloat() / w)
            return jpeg(Bitmap.createScaledBitmap(crop, (w * scale).toInt(), (h * scale).toInt(), true))
        }

        fun unb64(s: String): ByteArray = app.beacon.core.unb64(s)

        // Compresses at QUALITY 85 into memory and returns the bytes.
        private fun jpeg(b: Bitmap): ByteArray =
            ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }.toByteArray()
    }
}
