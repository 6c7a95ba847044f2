/*
 * Wraps each server endpoint as a suspend function that builds a path, may encode a request model
 * as JSON, and decodes the reply into a model. Every call ends in bytes, which opens one
 * HttpURLConnection per request on the IO dispatcher. It attaches the bearer token read from the
 * token supplier at call time, and it turns any status of 400 or above into an ApiException after
 * first passing the server's error code to failed. raw is the string form of bytes, and the typed
 * helpers and endpoint methods add JSON encoding and decoding on top of raw using the shared json
 * instance. Room ids carry a prefix that roomPath maps to a DM, group chat or recruitment
 * resource, and coordinates are snapped with grid before they are sent.
 */
package app.beacon.core

import app.beacon.core.api.models.AckRequest
import app.beacon.core.api.models.AnnouncementCreate
import app.beacon.core.api.models.AppVersion
import app.beacon.core.api.models.AppealCreate
import app.beacon.core.api.models.ApproveRequest
import app.beacon.core.api.models.AvailabilityValue
import app.beacon.core.api.models.AvatarResult
import app.beacon.core.api.models.BadgeList
import app.beacon.core.api.models.BadgesPut
import app.beacon.core.api.models.BlockList
import app.beacon.core.api.models.CheckinRequest
import app.beacon.core.api.models.CodeRequest
import app.beacon.core.api.models.DeviceApproveRequest
import app.beacon.core.api.models.DeviceList
import app.beacon.core.api.models.DeviceRegisterRequest
import app.beacon.core.api.models.DeviceRegisterResult
import app.beacon.core.api.models.Dm
import app.beacon.core.api.models.DmCreate
import app.beacon.core.api.models.DmKeysPut
import app.beacon.core.api.models.DmList
import app.beacon.core.api.models.FoundUserList
import app.beacon.core.api.models.FriendKeys
import app.beacon.core.api.models.FriendList
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.FriendRequestResult
import app.beacon.core.api.models.FriendRequests
import app.beacon.core.api.models.GroupChat
import app.beacon.core.api.models.GroupChatCreate
import app.beacon.core.api.models.GroupChatList
import app.beacon.core.api.models.GroupChatMemberAdd
import app.beacon.core.api.models.GroupChatRekey
import app.beacon.core.api.models.GroupCreate
import app.beacon.core.api.models.GroupList
import app.beacon.core.api.models.GroupName
import app.beacon.core.api.models.IdAvailable
import app.beacon.core.api.models.IdResult
import app.beacon.core.api.models.Invite
import app.beacon.core.api.models.InviteRequest
import app.beacon.core.api.models.JoinRequest
import app.beacon.core.api.models.KeyBackup
import app.beacon.core.api.models.KeysPut
import app.beacon.core.api.models.LatLng
import app.beacon.core.api.models.Me
import app.beacon.core.api.models.MemberIds
import app.beacon.core.api.models.MessageList
import app.beacon.core.api.models.NotificationList
import app.beacon.core.api.models.OAuthCallbackRequest
import app.beacon.core.api.models.OAuthCallbackResult
import app.beacon.core.api.models.OAuthStart
import app.beacon.core.api.models.OfficialApply
import app.beacon.core.api.models.OfficialEventCreate
import app.beacon.core.api.models.OfficialEventDetail
import app.beacon.core.api.models.OfficialEventList
import app.beacon.core.api.models.OfficialList
import app.beacon.core.api.models.OfficialPage
import app.beacon.core.api.models.OfficialPostCreate
import app.beacon.core.api.models.OfficialPostList
import app.beacon.core.api.models.OfficialPostRooms
import app.beacon.core.api.models.OfficialStatus
import app.beacon.core.api.models.Ok
import app.beacon.core.api.models.PasskeyList
import app.beacon.core.api.models.PasskeyRequest
import app.beacon.core.api.models.PasswordLoginRequest
import app.beacon.core.api.models.Profile
import app.beacon.core.api.models.ProfilePatch
import app.beacon.core.api.models.Provider
import app.beacon.core.api.models.PushTokenRequest
import app.beacon.core.api.models.ReadRequest
import app.beacon.core.api.models.Recruitment
import app.beacon.core.api.models.RecruitmentCreate
import app.beacon.core.api.models.RecruitmentList
import app.beacon.core.api.models.RegisterRequest
import app.beacon.core.api.models.ReportCreate
import app.beacon.core.api.models.SealedKey
import app.beacon.core.api.models.SessionResult
import app.beacon.core.api.models.Settings
import app.beacon.core.api.models.SettingsPatch
import app.beacon.core.api.models.SignupInvite
import app.beacon.core.api.models.SignupInviteCheck
import app.beacon.core.api.models.SignupInviteList
import app.beacon.core.api.models.StageResult
import app.beacon.core.api.models.SuggestionList
import app.beacon.core.api.models.Suspension
import app.beacon.core.api.models.TotpSetup
import app.beacon.core.api.models.UserKeys
import app.beacon.core.api.models.UserRef
import app.beacon.core.api.models.UserSummary
import app.beacon.core.api.models.Vehicle
import app.beacon.core.api.models.Venue
import app.beacon.core.api.models.Waitlist
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** HTTP client for the REST API. */
class Api(
    private val baseUrl: String,
    private val token: () -> String?,
) {
    /**
     * Shared by every instance: the room id prefixes, the grid step and the two pure helpers that
     * depend on them, so roomPath and grid can be called without a client.
     */
    companion object {
        /**
         * Prefix marking a room id as a direct message; roomPath strips it, so "dm:42" addresses
         * /dms/42.
         */
        const val DM = "dm:"
        /**
         * Prefix marking a room id as a group chat, so "gc:7" maps to /group-chats/7; ids with
         * neither prefix are treated as recruitments.
         */
        const val GC = "gc:"
        /**
         * Step of the coordinate grid, so grid returns whole multiples of it. For example
         * grid(35.6812) divides to 7136.24, rounds to 7136 and multiplies back to about 35.68;
         * Math.round rounds halves up, and the product can carry floating point error in its last
         * digits.
         */
        private const val GRID = 0.005

        /** Путь ресурса комнаты по её id: диалог, групповой чат или набор. */
        fun roomPath(id: String): String = when {
            // The DM test runs first; an id matching neither prefix, such as "abc", falls through
            // to /recruitments/abc with nothing removed.
            id.startsWith(DM) -> "/dms/" + id.removePrefix(DM)
            id.startsWith(GC) -> "/group-chats/" + id.removePrefix(GC)
            else -> "/recruitments/$id"
        }

        /** Округление до ближайшего узла сетки с шагом GRID. */
        fun grid(v: Double): Double = Math.round(v / GRID) * GRID
    }

    /**
     * Used by every encode and decode here. ignoreUnknownKeys lets replies carry fields the models
     * lack without failing, and explicitNulls = false leaves null properties out of request bodies
     * and lets absent nullable fields decode as null.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** Hears every error code before it is thrown (the sign-in state watches for "suspended"). */
    var failed: (String) -> Unit = {}

    /** Raw escape hatch: любой метод/путь. */
    suspend fun raw(method: String, path: String, body: String? = null): String =
        bytes(method, path, body?.toByteArray(), "application/json").decodeToString()

    /**
     * Sends one request and returns the whole response body, or throws. contentType is sent only
     * when a body is present, so GET calls go out with no Content-Type header; the JSON and binary
     * methods both end here.
     */
    suspend fun bytes(method: String, path: String, body: ByteArray? = null, contentType: String = "application/json"): ByteArray =
        withContext(Dispatchers.IO) {
            // A fresh connection for each call; baseUrl and path are joined as they are, so path
            // must begin with a slash and must already carry any encoded query string.
            val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = method
                    setRequestProperty("Accept", "application/json")
                    // The token supplier is read on every request, so a new sign-in takes effect
                    // without rebuilding the client; a null token sends the request with no
                    // Authorization header.
                    token()?.let { setRequestProperty("Authorization", "Bearer $it") }
                    // The body is written before responseCode is read, because reading the code is
                    // what makes the connection send the request.
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", contentType)
                        outputStream.use { it.write(body) }
                    }
                }
                // responseCode blocks until the status line arrives, so the whole block runs on
                // Dispatchers.IO.
                val code = conn.responseCode
                // HttpURLConnection throws from inputStream on error statuses, so error bodies are
                // read from errorStream instead, and that stream may be null.
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                // A missing stream yields an empty array, so an empty body reaches the JSON
                // decoders as an empty string rather than failing here.
                val data = stream?.use { it.readBytes() } ?: ByteArray(0)
                if (code >= 400) {
                    // Expects an error body shaped like {"error":{"code":"..."}}. A parse failure,
                    // a missing key or a non-object value falls back to http_ plus the status, for
                    // example http_502.
                    val msg = runCatching {
                        json.parseToJsonElement(data.decodeToString()).jsonObject["error"]!!
                            .jsonObject["code"]!!.jsonPrimitive.content
                    }.getOrDefault("http_$code")
                    // The listener hears the code before the exception leaves, so it runs even
                    // when the caller catches the ApiException.
                    failed(msg)
                    throw ApiException(code, msg)
                }
                // Any status below 400 counts as success and returns the body bytes unchanged.
                data
            } finally {
                // Runs on success and on error alike, after the body has already been read in
                // full.
                conn.disconnect()
            }
        }

    /**
     * Typed GET: the reified type picks the serializer, so callers name only the response model.
     */
    private suspend inline fun <reified T> get(path: String): T =
        json.decodeFromString(raw("GET", path))

    /**
     * Encodes body with the serializer for Req and decodes the reply as Res.
     */
    private suspend inline fun <reified Req, reified Res> send(method: String, path: String, body: Req): Res =
        json.decodeFromString(raw(method, path, json.encodeToString(body)))

    /**
     * Body-less POST decoded as Res, for endpoints that take no request payload, such as TOTP
     * setup.
     */
    private suspend inline fun <reified Res> post(path: String): Res =
        json.decodeFromString(raw("POST", path))

    // --- auth ---
    @Throws(UnsupportedEncodingException::class)
    suspend fun idAvailable(handle: String): IdAvailable =
        get("/auth/id-available?handle=" + URLEncoder.encode(handle, "UTF-8"))

    /**
     * Sign-up: the SessionResult is returned to the caller, because this client holds no token of
     * its own and only reads one through the supplier.
     */
    suspend fun register(r: RegisterRequest): SessionResult =
        json.decodeFromString(raw("POST", "/auth/register", json.encodeToString(r)))

    /**
     * Password sign-in, returning the same SessionResult shape as register.
     */
    suspend fun loginPassword(r: PasswordLoginRequest): SessionResult =
        json.decodeFromString(raw("POST", "/auth/password", json.encodeToString(r)))

    /**
     * Starts TOTP enrolment with an empty POST; totpVerify, totpSkip and recovery each return a
     * StageResult.
     */
    suspend fun totpSetup(): TotpSetup = post("/auth/totp/setup")

    /**
     * Wraps the code in CodeRequest; a status of 400 or above comes back as ApiException rather
     * than as a StageResult.
     */
    suspend fun totpVerify(code: String): StageResult = json.decodeFromString(raw("POST", "/auth/totp/verify", json.encodeToString(CodeRequest(code))))
    suspend fun totpSkip(): StageResult = json.decodeFromString(raw("POST", "/auth/totp/skip"))
    /**
     * The recovery code uses the same CodeRequest body as totpVerify, posted to a different
     * endpoint.
     */
    suspend fun recovery(code: String): StageResult = json.decodeFromString(raw("POST", "/auth/recovery", json.encodeToString(CodeRequest(code))))

    // passkey
    suspend fun passkeyLoginOptions() = raw("POST", "/auth/passkey/options")
    /**
     * Passkey options are returned as undecoded JSON strings, and the caller's response JSON is
     * sent back wrapped in PasskeyRequest, so WebAuthn handling stays with the caller.
     */
    suspend fun loginPasskey(responseJson: String): SessionResult =
        json.decodeFromString(raw("POST", "/auth/passkey", json.encodeToString(PasskeyRequest(responseJson))))

    /**
     * Registration options, also returned as an undecoded string.
     */
    suspend fun passkeyRegisterOptions() = raw("POST", "/auth/passkey/register/options")
    /**
     * deviceName may be null; with explicitNulls off, that field is then left out of the body.
     */
    suspend fun registerPasskey(responseJson: String, deviceName: String?): Ok =
        json.decodeFromString(raw("POST", "/auth/passkey/register", json.encodeToString(PasskeyRequest(responseJson, deviceName))))

    /**
     * Lists the account's passkeys; deletePasskey addresses one of them by id in the path.
     */
    suspend fun passkeys(): PasskeyList = json.decodeFromString(raw("GET", "/auth/passkeys"))
    suspend fun deletePasskey(id: String): Ok = json.decodeFromString(raw("DELETE", "/auth/passkeys/$id"))

    // OAuth
    suspend fun oauthStart(p: Provider): OAuthStart =
        json.decodeFromString(raw("POST", "/auth/oauth/${p.value}/start"))

    /**
     * Completes OAuth by posting the code and state for the provider whose value sits in the path;
     * both strings are sent as they arrive.
     */
    suspend fun oauthCallback(p: Provider, code: String, state: String): OAuthCallbackResult =
        json.decodeFromString(raw("POST", "/auth/oauth/${p.value}/callback", json.encodeToString(OAuthCallbackRequest(code, state))))

    // ─── convenience passthroughs used by repositories ────────────────────────
    suspend fun logout(): Ok = json.decodeFromString(raw("POST", "/auth/logout"))
    suspend fun me(): Me = json.decodeFromString(raw("GET", "/me"))
    /**
     * Reads the current suspension details; appeal then sends free text wrapped in AppealCreate.
     */
    suspend fun suspension(): Suspension = json.decodeFromString(raw("GET", "/me/suspension"))
    suspend fun appeal(text: String): Ok =
        json.decodeFromString(raw("POST", "/me/appeal", json.encodeToString(AppealCreate(text))))
    /**
     * Files a report from the ReportCreate model and returns the new report's id.
     */
    suspend fun report(r: ReportCreate): IdResult =
        json.decodeFromString(raw("POST", "/reports", json.encodeToString(r)))
    /**
     * Registers this device; approveDevice, deleteDevice and putPushToken address devices by id in
     * the path.
     */
    suspend fun registerDevice(r: DeviceRegisterRequest): DeviceRegisterResult =
        json.decodeFromString(raw("POST", "/devices", json.encodeToString(r)))
    suspend fun devices(): DeviceList = json.decodeFromString(raw("GET", "/devices"))
    suspend fun approveDevice(id: String, r: DeviceApproveRequest): Ok =
        json.decodeFromString(raw("POST", "/devices/$id/approve", json.encodeToString(r)))
    suspend fun deleteDevice(id: String): Ok = json.decodeFromString(raw("DELETE", "/devices/$id"))
    /**
     * Reads the stored key backup; putKeyBackup writes the same model back with PUT.
     */
    suspend fun keyBackup(): KeyBackup = json.decodeFromString(raw("GET", "/me/key-backup"))

    /**
     * From here on several methods pass serializers explicitly instead of relying on reified
     * inference; the JSON produced is the same either way.
     */
    suspend fun putKeyBackup(b: KeyBackup): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/me/key-backup", json.encodeToString(KeyBackup.serializer(), b)))
    suspend fun patchMe(p: ProfilePatch): Ok =
        json.decodeFromString(Ok.serializer(), raw("PATCH", "/me", json.encodeToString(ProfilePatch.serializer(), p)))
    /**
     * Goes through bytes rather than raw, because the body is binary and needs the image/jpeg
     * content type; the JSON reply is decoded after the bytes are turned into a string.
     */
    suspend fun putAvatar(jpeg: ByteArray): AvatarResult =
        json.decodeFromString(AvatarResult.serializer(), bytes("PUT", "/me/avatar", jpeg, "image/jpeg").decodeToString())
    /** Raw avatar bytes for a user; `version` is sent as the `v` query parameter. */
    suspend fun avatar(id: String, version: String): ByteArray = bytes("GET", "/users/$id/avatar?v=$version")

    /** Uploads the profile banner as a JPEG. */
    suspend fun putBanner(jpeg: ByteArray): AvatarResult =
        json.decodeFromString(AvatarResult.serializer(), bytes("PUT", "/me/banner", jpeg, "image/jpeg").decodeToString())
    /**
     * Removes the banner with a body-less DELETE; putBanner uploads one and banner reads one back.
     */
    suspend fun deleteBanner(): Ok =
        json.decodeFromString(Ok.serializer(), raw("DELETE", "/me/banner"))
    /** Raw banner bytes for a user; `version` is sent as the `v` query parameter. */
    suspend fun banner(id: String, version: String): ByteArray = bytes("GET", "/users/$id/banner?v=$version")

    /**
     * Reads the availability value; putAvailability writes the same model back with PUT.
     */
    suspend fun availability(): AvailabilityValue =
        json.decodeFromString(AvailabilityValue.serializer(), raw("GET", "/me/availability"))
    suspend fun putAvailability(v: AvailabilityValue): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/me/availability", json.encodeToString(AvailabilityValue.serializer(), v)))

    suspend fun settings(): Settings =
        json.decodeFromString(Settings.serializer(), raw("GET", "/me/settings"))
    /**
     * Partial settings update through the SettingsPatch model; setQuiet sends to the same endpoint
     * with a hand-built body.
     */
    suspend fun patchSettings(p: SettingsPatch): Ok =
        json.decodeFromString(Ok.serializer(), raw("PATCH", "/me/settings", json.encodeToString(SettingsPatch.serializer(), p)))
    /** Sets the quiet window through PATCH /me/settings; null values are sent as JSON null. */
    suspend fun setQuiet(start: Int?, end: Int?): Ok =
        json.decodeFromString(Ok.serializer(), raw("PATCH", "/me/settings",
            """{"quietStart":${start},"quietEnd":${end}}"""))

    /**
     * The handle is URL-encoded as UTF-8, so characters such as spaces or & do not break the query
     * string.
     */
    suspend fun findUser(handle: String): FoundUserList =
        json.decodeFromString(FoundUserList.serializer(), raw("GET", "/users?handle=" + URLEncoder.encode(handle, "UTF-8")))

    suspend fun officials(): OfficialList =
        json.decodeFromString(OfficialList.serializer(), raw("GET", "/officials"))

    suspend fun user(id: String): Profile =
        json.decodeFromString(Profile.serializer(), raw("GET", "/users/$id"))

    /**
     * Public keys of one user, looked up by id.
     */
    suspend fun userKeys(id: String): UserKeys =
        json.decodeFromString(UserKeys.serializer(), raw("GET", "/users/$id/keys"))

    suspend fun friends(): FriendList =
        json.decodeFromString(FriendList.serializer(), raw("GET", "/friends"))

    suspend fun deleteFriend(id: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("DELETE", "/friends/$id"))

    /**
     * Sends the FriendRequest model and decodes a FriendRequestResult; accepting and declining
     * then address requests by id in the path.
     */
    suspend fun requestFriend(r: FriendRequest): FriendRequestResult =
        json.decodeFromString(
            FriendRequestResult.serializer(),
            raw("POST", "/friend-requests", json.encodeToString(FriendRequest.serializer(), r)),
        )

    /**
     * Lists friend requests, decoded as FriendRequests.
     */
    suspend fun friendRequests(): FriendRequests =
        json.decodeFromString(FriendRequests.serializer(), raw("GET", "/friend-requests"))

    /**
     * Body-less POST; accept and decline differ only in the last path segment.
     */
    suspend fun acceptFriend(id: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("POST", "/friend-requests/$id/accept"))

    suspend fun declineFriend(id: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("POST", "/friend-requests/$id/decline"))

    /**
     * Creates an invite with an empty POST; invite(token) reads one back as a UserSummary.
     */
    suspend fun createInvite() = json.decodeFromString<Invite>(raw("POST", "/invites"))

    // ── signup invites ──
    suspend fun signupInvites() =
        json.decodeFromString<SignupInviteList>(raw("GET", "/signup-invites"))

    /**
     * Creates a signup invite with an empty POST; deleteSignupInvite removes one by its code.
     */
    suspend fun createSignupInvite() =
        json.decodeFromString<SignupInvite>(raw("POST", "/signup-invites"))

    suspend fun deleteSignupInvite(code: String) =
        json.decodeFromString<Ok>(raw("DELETE", "/signup-invites/$code"))

    /**
     * The code is URL-encoded as UTF-8 before it is placed in the path.
     */
    suspend fun checkSignupInvite(code: String) = json.decodeFromString<SignupInviteCheck>(
        raw("GET", "/signup-invites/${URLEncoder.encode(code, "UTF-8")}/check")
    )
    suspend fun waitlist() = json.decodeFromString<Waitlist>(raw("GET", "/me/waitlist"))

    suspend fun invite(token: String) = json.decodeFromString<UserSummary>(raw("GET", "/invites/$token"))

    suspend fun suggestions() = json.decodeFromString<SuggestionList>(raw("GET", "/suggestions"))

    /**
     * Blocking sends the user id as a UserRef body, while unblock puts the id in the path of a
     * DELETE.
     */
    suspend fun blocks() = json.decodeFromString<BlockList>(raw("GET", "/blocks"))
    suspend fun block(id: String) =
        json.decodeFromString<Ok>(raw("POST", "/blocks", json.encodeToString(UserRef(id))))

    // ------------------- blocks & mutes -------------------

    suspend fun unblock(id: String): Ok = json.decodeFromString(Ok.serializer(), raw("DELETE", "/blocks/$id"))

    /** Mutes (on) or unmutes a user or a group. */
    suspend fun mute(id: String, group: Boolean, on: Boolean): Ok =
        json.decodeFromString(Ok.serializer(), raw(if (on) "PUT" else "DELETE", "/mutes/$id?type=" + (if (group) "group" else "user")))

    // ------------------------- groups -------------------------

    suspend fun groups(): GroupList = json.decodeFromString(GroupList.serializer(), raw("GET", "/groups"))

    /**
     * Creates a group from the GroupCreate model and returns its new id.
     */
    suspend fun createGroup(g: GroupCreate): IdResult =
        json.decodeFromString(IdResult.serializer(), raw("POST", "/groups", json.encodeToString(GroupCreate.serializer(), g)))

    /**
     * Renames with a PATCH whose GroupName body holds only the new name.
     */
    suspend fun renameGroup(id: String, name: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("PATCH", "/groups/$id", json.encodeToString(GroupName.serializer(), GroupName(name))))

    suspend fun deleteGroup(id: String): Ok = json.decodeFromString(Ok.serializer(), raw("DELETE", "/groups/$id"))

    /**
     * Sends the whole ids list as MemberIds in a PUT; an empty list goes out as an empty array.
     */
    suspend fun putGroupMembers(id: String, ids: List<String>): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/groups/$id/members", json.encodeToString(MemberIds.serializer(), MemberIds(ids))))

    // ---------------------- location ----------------------

    /** Report a location, snapped to the grid. */
    suspend fun putLocation(lat: Double, lng: Double): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/me/location", json.encodeToString(LatLng.serializer(), LatLng(grid(lat), grid(lng)))))

    // -------------------- recruitments --------------------

    suspend fun recruitments(): RecruitmentList =
        json.decodeFromString(RecruitmentList.serializer(), raw("GET", "/recruitments"))

    // ---- recruitments ----
    suspend fun recruitment(id: String): Recruitment =
        json.decodeFromString(raw("GET", "/recruitments/$id"))
    /**
     * Stores sealed keys for a recruitment room; the path is built directly rather than through
     * roomPath, so id must be a bare recruitment id.
     */
    suspend fun putKeys(id: String, k: KeysPut): Ok =
        json.decodeFromString(raw("PUT", "/recruitments/$id/keys", json.encodeToString(k)))
    /**
     * Goes through roomPath, so one call reads messages from a DM, a group chat or a recruitment
     * by id prefix; "gc:7" reads /group-chats/7/messages.
     */
    suspend fun messages(id: String): MessageList =
        json.decodeFromString(raw("GET", "${roomPath(id)}/messages"))
    /**
     * Acknowledges the listed message ids in the room that roomPath picks, sent as an AckRequest
     * body.
     */
    suspend fun ack(id: String, ids: List<String>): Ok =
        json.decodeFromString(raw("POST", "${roomPath(id)}/messages/ack", json.encodeToString(AckRequest(ids))))
    /**
     * Not suspend: it only builds a Live from this client's base URL, token supplier and resolved
     * room path, and sends no request itself.
     */
    fun live(id: String) = Live(baseUrl, token, roomPath(id))
    /**
     * Uploads already sealed bytes as application/octet-stream to the room that roomPath picks and
     * returns the stored media's id.
     */
    suspend fun putMedia(id: String, sealed: ByteArray) =
        json.decodeFromString<IdResult>(
            bytes("POST", "${roomPath(id)}/media", sealed, "application/octet-stream").decodeToString(),
        )
    /**
     * Returns the media bytes for mid in the room that roomPath picks, with no decoding here.
     */
    suspend fun media(id: String, mid: String) = bytes("GET", "${roomPath(id)}/media/$mid")

    // ---- DMs ----
    suspend fun openDm(userId: String, keys: List<SealedKey>): IdResult =
        json.decodeFromString(raw("POST", "/dms", json.encodeToString(DmCreate(userId, keys))))
    /**
     * Lists DMs; dm reads one by its bare id, without the "dm:" prefix that roomPath handles.
     */
    suspend fun dms(): DmList = json.decodeFromString(raw("GET", "/dms"))
    suspend fun dm(id: String): Dm = json.decodeFromString(raw("GET", "/dms/$id"))
    /**
     * Version and sealed keys travel together in DmKeysPut; putGroupChatKeys reuses the same model
     * for group chats.
     */
    suspend fun putDmKeys(id: String, version: Int, keys: List<SealedKey>): Ok =
        json.decodeFromString(raw("PUT", "/dms/$id/keys", json.encodeToString(DmKeysPut(version, keys))))

    /**
     * Creates a group chat with its name, member ids and sealed keys in one GroupChatCreate body
     * and returns the new id.
     */
    suspend fun createGroupChat(name: String, userIds: List<String>, keys: List<SealedKey>): IdResult =
        json.decodeFromString(
            IdResult.serializer(),
            raw("POST", "/group-chats", json.encodeToString(GroupChatCreate.serializer(), GroupChatCreate(name, userIds, keys)))
        )

    suspend fun groupChats(): GroupChatList =
        json.decodeFromString(GroupChatList.serializer(), raw("GET", "/group-chats"))

    /**
     * Reads one group chat by its bare id, without the "gc:" prefix.
     */
    suspend fun groupChat(id: String): GroupChat =
        json.decodeFromString(GroupChat.serializer(), raw("GET", "/group-chats/$id"))

    suspend fun putGroupChatKeys(id: String, version: Int, keys: List<SealedKey>): Ok =
        json.decodeFromString(
            Ok.serializer(),
            raw("PUT", "/group-chats/$id/keys", json.encodeToString(DmKeysPut.serializer(), DmKeysPut(version, keys)))
        )

    /**
     * Rekeying sends a version, the name and a fresh key list in one GroupChatRekey body.
     */
    suspend fun rekeyGroupChat(id: String, version: Int, name: String, keys: List<SealedKey>): Ok =
        json.decodeFromString(
            Ok.serializer(),
            raw("POST", "/group-chats/$id/rekey", json.encodeToString(GroupChatRekey.serializer(), GroupChatRekey(version, name, keys)))
        )

    /**
     * Adding a member also carries a version and sealed keys, in a GroupChatMemberAdd body.
     */
    suspend fun addGroupChatMember(id: String, userId: String, version: Int, keys: List<SealedKey>): Ok =
        json.decodeFromString(
            Ok.serializer(),
            raw("POST", "/group-chats/$id/members", json.encodeToString(GroupChatMemberAdd.serializer(), GroupChatMemberAdd(userId, version, keys)))
        )

    /**
     * Removal sends no body; both ids are in the path.
     */
    suspend fun removeGroupChatMember(id: String, userId: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("DELETE", "/group-chats/$id/members/$userId"))

    /**
     * Keys for the friend list in one call, decoded as FriendKeys.
     */
    suspend fun friendKeys(): FriendKeys =
        json.decodeFromString(FriendKeys.serializer(), raw("GET", "/friends/keys"))

    // ---- 募集・引き受け・ルーム ---------------------------------------------

    suspend fun createRecruitment(r: RecruitmentCreate): IdResult =
        json.decodeFromString(raw("POST", "/recruitments", json.encodeToString(r)))

    /**
     * Cancel is a DELETE on the recruitment itself, while doneRecruitment and startRide are
     * body-less POSTs on sub-paths.
     */
    suspend fun cancelRecruitment(id: String): Ok =
        json.decodeFromString(raw("DELETE", "/recruitments/$id"))

    suspend fun doneRecruitment(id: String): Ok =
        json.decodeFromString(raw("POST", "/recruitments/$id/done"))

    suspend fun startRide(id: String): Ok =
        json.decodeFromString(raw("POST", "/recruitments/$id/start"))

    /**
     * Reads the stored vehicle; putVehicle sends ciphertext wrapped in the same Vehicle model.
     */
    suspend fun vehicle(): Vehicle = json.decodeFromString(raw("GET", "/me/vehicle"))

    /** 最新配備バージョン（公式アプリは ?app=creator で別系統を見る）。 */
    suspend fun appVersion(official: Boolean): AppVersion =
        json.decodeFromString(raw("GET", "/app/version" + if (official) "?app=creator" else ""))

    /**
     * Reads the account's badges; putMyBadges sends the shown list back in a BadgesPut body.
     */
    suspend fun myBadges(): BadgeList = json.decodeFromString(raw("GET", "/me/badges"))

    /**
     * Reads official status; applyOfficial posts an OfficialApply body to the same path and gets
     * an OfficialStatus back.
     */
    suspend fun myOfficial(): OfficialStatus = json.decodeFromString(raw("GET", "/me/official"))

    suspend fun applyOfficial(body: OfficialApply): OfficialStatus =
        json.decodeFromString(raw("POST", "/me/official", json.encodeToString(body)))

    /** 追跡する/外す。 */
    suspend fun follow(id: String, on: Boolean): Ok =
        json.decodeFromString(raw(if (on) "PUT" else "DELETE", "/follows/$id"))

    /**
     * Lists official events, decoded as OfficialEventList.
     */
    suspend fun officialEvents(): OfficialEventList =
        json.decodeFromString(OfficialEventList.serializer(), raw("GET", "/official-events"))
    /**
     * Reads /officials/{id}/events and decodes it as OfficialPage.
     */
    suspend fun officialPage(id: String): OfficialPage =
        json.decodeFromString(OfficialPage.serializer(), raw("GET", "/officials/$id/events"))

    /**
     * Lists post rooms; officialPosts then reads the posts of one official by id.
     */
    suspend fun officialPostRooms(): OfficialPostRooms =
        json.decodeFromString(OfficialPostRooms.serializer(), raw("GET", "/official-posts"))
    suspend fun officialPosts(id: String): OfficialPostList =
        json.decodeFromString(OfficialPostList.serializer(), raw("GET", "/officials/$id/posts"))

    /**
     * image may be null; with explicitNulls off, that field is then left out of the body.
     */
    suspend fun createOfficialPost(body: String, image: String?): IdResult = json.decodeFromString(
        IdResult.serializer(),
        raw(
            "POST", "/official-posts",
            json.encodeToString(OfficialPostCreate.serializer(), OfficialPostCreate(body, image)),
        ),
    )

    /**
     * Deletes one official post by id with no body.
     */
    suspend fun deleteOfficialPost(id: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("DELETE", "/official-posts/$id"))

    /**
     * Returns the post image as raw bytes, with no version parameter, unlike avatar, banner and
     * officialEventImage.
     */
    suspend fun officialPostImage(id: String): ByteArray =
        bytes("GET", "/official-posts/$id/image")

    /**
     * Marks an official's posts as read through the follows path rather than the official-posts
     * path.
     */
    suspend fun readOfficialPosts(id: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/follows/$id/read"))

    /**
     * Reads one official event's details by id.
     */
    suspend fun officialEvent(id: String): OfficialEventDetail =
        json.decodeFromString(OfficialEventDetail.serializer(), raw("GET", "/official-events/$id"))
    /**
     * Creates an official event from the OfficialEventCreate model and returns the new id.
     */
    suspend fun createOfficialEvent(e: OfficialEventCreate): IdResult = json.decodeFromString(
        IdResult.serializer(),
        raw("POST", "/official-events", json.encodeToString(OfficialEventCreate.serializer(), e)),
    )
    /**
     * Cancels an official event with a body-less DELETE.
     */
    suspend fun cancelOfficialEvent(id: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("DELETE", "/official-events/$id"))

    /** Join/leave an official event. */
    suspend fun joinOfficial(id: String, on: Boolean): Ok =
        json.decodeFromString(Ok.serializer(), raw(if (on) "PUT" else "DELETE", "/official-events/$id/participation"))

    /** Post an announcement to the event. */
    suspend fun announce(id: String, body: String): IdResult =
        json.decodeFromString(IdResult.serializer(), raw("POST", "/official-events/$id/announcements", json.encodeToString(AnnouncementCreate.serializer(), AnnouncementCreate(body))))

    /** Upload the event banner as JPEG. */
    suspend fun putOfficialEventImage(id: String, jpeg: ByteArray): AvatarResult =
        json.decodeFromString(AvatarResult.serializer(), bytes("PUT", "/official-events/$id/image", jpeg, "image/jpeg").decodeToString())

    /** Fetch the event banner; the version is sent as a query parameter. */
    suspend fun officialEventImage(id: String, version: String): ByteArray =
        bytes("GET", "/official-events/$id/image?v=$version")

    /** Fetch the venue of an official event. */
    suspend fun venue(id: String): Venue =
        json.decodeFromString(Venue.serializer(), raw("GET", "/official-events/$id/venue"))

    /** Check in to the event with a token; coordinates are rounded to the grid. */
    suspend fun checkin(id: String, token: String, lat: Double, lng: Double): IdResult =
        json.decodeFromString(IdResult.serializer(), raw("POST", "/official-events/$id/checkin",
            json.encodeToString(CheckinRequest.serializer(), CheckinRequest(token, grid(lat), grid(lng)))))

    /** Publish which badges I display. */
    suspend fun putMyBadges(shown: List<String>): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/me/badges", json.encodeToString(BadgesPut.serializer(), BadgesPut(shown))))

    /** Register the push token for this device. */
    suspend fun putPushToken(deviceId: String, token: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/devices/$deviceId/push-token", json.encodeToString(PushTokenRequest.serializer(), PushTokenRequest(token))))

    /** Save the encrypted vehicle data. */
    suspend fun putVehicle(ciphertext: String): Ok =
        json.decodeFromString(Ok.serializer(), raw("PUT", "/me/vehicle", json.encodeToString(Vehicle.serializer(), Vehicle(ciphertext))))

    /** Delete the stored vehicle. */
    suspend fun deleteVehicle(): Ok =
        json.decodeFromString(Ok.serializer(), raw("DELETE", "/me/vehicle"))

    /**
     * seats defaults to null, which with explicitNulls off sends a JoinRequest with no seats
     * field.
     */
    suspend fun join(
        id: String,
        seats: Int? = null,
    ) = json.decodeFromString<Ok>(raw("POST", "/recruitments/$id/join", json.encodeToString(JoinRequest(seats))))

    /**
     * Leaving is a DELETE on the same join path that join posts to.
     */
    suspend fun leave(id: String) = json.decodeFromString<Ok>(raw("DELETE", "/recruitments/$id/join"))

    /**
     * Approval carries the sealed keys for the approved participant in an ApproveRequest body;
     * reject sends no body.
     */
    suspend fun approve(
        id: String,
        uid: String,
        keys: List<SealedKey>,
    ) = json.decodeFromString<Ok>(
        raw("POST", "/recruitments/$id/participants/$uid/approve", json.encodeToString(ApproveRequest(keys))),
    )

    /**
     * Rejects one participant with a body-less POST.
     */
    suspend fun reject(
        id: String,
        uid: String,
    ) = json.decodeFromString<Ok>(raw("POST", "/recruitments/$id/participants/$uid/reject"))

    /**
     * Removes one participant with a DELETE; both ids are in the path.
     */
    suspend fun removeParticipant(
        id: String,
        uid: String,
    ) = json.decodeFromString<Ok>(raw("DELETE", "/recruitments/$id/participants/$uid"))

    /**
     * Sends an InviteRequest model to the recruitment's invite path.
     */
    suspend fun inviteTo(
        id: String,
        r: InviteRequest,
    ) = json.decodeFromString<Ok>(raw("POST", "/recruitments/$id/invite", json.encodeToString(r)))

    /**
     * The schedule decodes into the same RecruitmentList model as recruitments.
     */
    suspend fun schedule() = json.decodeFromString<RecruitmentList>(raw("GET", "/schedule"))

    /**
     * Lists notifications, decoded as NotificationList.
     */
    suspend fun notifications() = json.decodeFromString<NotificationList>(raw("GET", "/notifications"))

    /**
     * Sends a ReadRequest built from its constructor defaults.
     */
    suspend fun readNotifications() = json.decodeFromString<Ok>(raw("POST", "/notifications/read", json.encodeToString(ReadRequest())))
}
