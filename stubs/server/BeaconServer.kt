// Replacement for the app's server (https://api.rendezvous.example/v1, REST + live WebSocket): in memory, on Ktor.
package beacon.server

import app.beacon.core.api.models.*
import app.beacon.core.api.models.Stage.*
import io.ktor.http.*
import io.ktor.server.application.*
import io.ktor.server.cio.CIO
import io.ktor.server.engine.*
import io.ktor.server.request.receive
import io.ktor.server.response.*
import io.ktor.server.routing.*
import io.ktor.server.websocket.WebSockets
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.*

/** The running server: [base] is the app's API URL (…/v1), [root] the host (apk, OAuth page, geocoding). */
class BeaconServer private constructor(private val engine: EmbeddedServer<*, *>, val port: Int, val store: Store) {
    val root = "http://127.0.0.1:$port"
    val base = "$root/v1"
    fun stop() = engine.stop(100, 1000)

    companion object {
        /** Starts on 127.0.0.1 ([port] 0 takes a free one) and points the app at it (beacon.api, beacon.geocode). */
        fun start(port: Int = 0): BeaconServer {
            val s = Store()
            val e = embeddedServer(CIO, port = port, host = "127.0.0.1") {
                install(WebSockets)
                routing { pages(s); route("/v1") { auth(s); social(s); rooms(s); officials(s) } }
            }.start(false)
            val p = runBlocking { e.engine.resolvedConnectors().first().port }
            s.root = "http://127.0.0.1:$p"
            return BeaconServer(e, p, s).also {
                System.setProperty("beacon.api", it.base); System.setProperty("beacon.geocode", it.root)
            }
        }
    }
}

class Fail(val status: Int, val code: String) : Exception(code)
fun fail(code: String, status: Int = 400): Nothing = throw Fail(status, code)
fun notFound(): Nothing = fail("not_found", 404)
fun forbidden(): Nothing = fail("not_found", 403)
fun unauthorized(): Nothing = fail("invalid_credentials", 401)
fun errorBody(x: Fail) = """{"error":{"code":"${x.code}","message":"${x.code}"}}"""

val J = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
inline fun <reified T> j(v: T): JsonElement = J.encodeToJsonElement(v)
val OK = j(Ok(true))
fun now() = System.currentTimeMillis() / 1000
fun nid() = UUID.randomUUID().toString()
val rng = SecureRandom()
fun rnd(n: Int = 24): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(n).also(rng::nextBytes))
fun randomCode() = (1..10).map { "abcdefghjkmnpqrstuvwxyz23456789"[rng.nextInt(31)] }.joinToString("")
fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
fun dist(a: Double, b: Double, c: Double, d: Double): Double { // km between (lat,lng) pairs
    val r = Math.PI / 180; val x = (d - b) * r * Math.cos((a + c) / 2 * r); val y = (c - a) * r
    return Math.sqrt(x * x + y * y) * 6371
}

class User(val id: String, var handle: String, var name: String) {
    var pw: String? = null; var inviter: String? = null
    var totp: ByteArray? = null; var totpNew: ByteArray? = null; var lastStep = 0L
    var recovery = mutableListOf<String?>()
    val ids = mutableSetOf<String>()
    var bio: String? = null
    val img = mutableMapOf<String, Pair<ByteArray, String>>()
    val avatarV get() = img["avatar"]?.second
    val bannerV get() = img["banner"]?.second
    var avail: AvailabilityValue? = null
    var settings = J.parseToJsonElement(SETTINGS).jsonObject
    var loc: LatLng? = null
    var susp = Suspension(Suspension.Status.NONE); var appeal: String? = null
    var backup = KeyBackup(emptyList()); var vehicle: String? = null; var accountKey: String? = null
    var official = OfficialStatus.Status.NONE
    var badges = listOf<Badge>()
    val friends = mutableSetOf<String>(); val asked = mutableSetOf<String>()
    val blocks = mutableSetOf<String>(); val mutes = mutableSetOf<String>()
    val follows = mutableMapOf<String, Long>()
    var invitesLeft = 3
    val isOfficial get() = official == OfficialStatus.Status.APPROVED
}
const val SETTINGS = """{"rangeKm":5.0,"baseMode":"last","hasHome":false,"notifyGathering":true,"notifyOfferRide":true,
"notifyChat":true,"notifyActivity":true,"notifyWhere":true,"notifyOfficial":true,"suggestable":true}"""
class Session(val token: String, val uid: String, var stage: Stage) { var device: String? = null }
class Dev(val id: String, val uid: String, val r: DeviceRegisterRequest) {
    var cert = r.certificate; var approved = false; var sealed: String? = null; var seen = now(); var push: String? = null
}
class Passkey(val id: String, val uid: String, val at: Long, val name: String?, val key: ByteArray = ByteArray(0))
class SInv(val code: String, val owner: String, val expiresAt: Long) { var usedBy: SignupInviteUsedBy? = null }

/** Everything the server knows; one lock guards it. */
class Store {
    val lock = Mutex()
    var root = ""
    val users = linkedMapOf<String, User>(); val sessions = mutableMapOf<String, Session>(); val devs = linkedMapOf<String, Dev>()
    val passkeys = mutableMapOf<String, Passkey>(); val challenges = mutableMapOf<String, String>()
    val oauthStates = mutableMapOf<String, String>(); val oauthCodes = mutableMapOf<String, Triple<String, String, String>>()
    val signups = mutableMapOf<String, String>(); val signupInvites = linkedMapOf<String, SInv>()
    val strikes = mutableMapOf<String, MutableList<Long>>()
    val invites = mutableMapOf<String, Pair<String, Long>>()
    val groups = linkedMapOf<String, Grp>(); val notices = mutableListOf<Notice>()
    val recs = linkedMapOf<String, Rec>(); val dms = linkedMapOf<String, DmRoom>(); val gcs = linkedMapOf<String, Gc>()
    val events = linkedMapOf<String, Ev>(); val posts = linkedMapOf<String, Post>(); val anns = mutableListOf<Announcement>()
    val reports = linkedMapOf<String, Rep>()
    /** Accounts let in; those signing up beyond it wait in [waiting] until [admit]. */
    var seats = Int.MAX_VALUE; val waiting = mutableListOf<String>()
    var appVersion = 1
    val apk: ByteArray get() = apkBytes(appVersion)

    fun byHandle(h: String) = users.values.find { it.handle.equals(h, true) }
    fun session(call: ApplicationCall) = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.let { sessions[it] }
        ?.also { s -> s.device?.let { devs[it]?.seen = now() } }
    fun login(u: User, stage: Stage): SessionResult {
        val st = if (u.susp.status == Suspension.Status.SUSPENDED || u.susp.status == Suspension.Status.APPEALED) SUSPENDED else if (stage == FULL) full(u) else stage
        return Session(rnd(32), u.id, st).also { sessions[it.token] = it }.let { SessionResult(it.token, st) }
    }
    /** Five failures within five minutes lock the key out for the rest of that window. */
    fun guard(key: String, ok: Boolean, code: String, status: Int = 400) {
        val l = strikes.getOrPut(key) { mutableListOf() }.apply { removeAll { it < now() - 300 } }
        if (l.size >= 5) fail("rate_limited", 429)
        if (!ok) { l += now(); fail(code, status) }
    }
    fun full(u: User) = if (u.id in waiting) WAITLISTED else FULL
    /** Lets [uid] in from the waitlist: their sessions pass to the full stage. */
    fun admit(uid: String) { waiting -= uid; sessions.values.filter { it.uid == uid && it.stage == WAITLISTED }.forEach { it.stage = FULL }; notify(uid, "released") }
    /** Suspends [uid] (fourteen days to appeal): their sessions pass to the suspended stage. */
    fun suspend(uid: String) { users[uid]!!.susp = Suspension(Suspension.Status.SUSPENDED, now(), now() + 14 * 86400); sessions.values.filter { it.uid == uid }.forEach { it.stage = SUSPENDED } }
    /** Lifts [uid]'s suspension: their suspended sessions pass back to the full stage. */
    fun lift(uid: String) { users[uid]!!.susp = users[uid]!!.susp.copy(status = Suspension.Status.RESTORED); sessions.values.filter { it.uid == uid && it.stage == SUSPENDED }.forEach { it.stage = FULL }; notify(uid, "suspension_lifted") }
    fun avail(u: User) = u.avail?.takeIf { it.status != null && (it.until ?: 0) > now() }
        ?.let { Availability(Availability.Status.valueOf(it.status!!.name), it.until!!) }
    fun sum(u: User) = UserSummary(u.id, u.handle, u.name, u.avatarV, avail(u))
    fun sum(id: String) = sum(users[id]!!)
    fun devices(uid: String) = devs.values.filter { it.uid == uid && it.approved && it.cert != null }
}

class Ctx(val s: Store, val call: ApplicationCall, val raw: ByteArray, val session: Session?) {
    fun p(n: String) = call.parameters[n]!!
    fun q(n: String) = call.request.queryParameters[n]
    inline fun <reified T> body(): T = J.decodeFromString(raw.decodeToString())
    val sess get() = session ?: unauthorized()
    /** The session's user at any stage. */
    val who get() = s.users[sess.uid] ?: unauthorized()
    /** The signed-in user, past every sign-in step. */
    val me: User get() = when (sess.stage) {
        FULL -> who
        SUSPENDED -> fail("suspended", 403)
        else -> unauthorized()
    }
    val dev get() = sess.device
    val rk get() = dev ?: "u:${sess.uid}"
    /** Another user, unless they blocked the caller. */
    fun user(id: String) = s.users[id]?.takeIf { sess.uid !in it.blocks } ?: notFound()
}

/** Registers a handler: its result is JSON ([JsonElement]) or bytes; a [Fail] becomes `{"error":{"code":…}}`. */
fun Route.h(m: HttpMethod, path: String, s: Store, f: suspend Ctx.() -> Any) = route(path, m) {
    handle {
        val raw = call.receive<ByteArray>()
        val r = try {
            s.lock.withLock { s.tick(); Ctx(s, call, raw, s.session(call)).f() }
        } catch (e: Exception) {
            val x = e as? Fail ?: Fail(if (e is SerializationException || e is IllegalArgumentException) 400 else 500, "internal")
            return@handle call.respondText(errorBody(x), ContentType.Application.Json, HttpStatusCode.fromValue(x.status))
        }
        if (r is ByteArray) call.respondBytes(r, ContentType.Application.OctetStream) else call.respondText(r.toString(), ContentType.Application.Json)
    }
}
val GET = HttpMethod.Get; val POST = HttpMethod.Post; val PUT = HttpMethod.Put; val PATCH = HttpMethod.Patch; val DELETE = HttpMethod.Delete

val HANDLE = Regex("^[A-Za-z0-9_]{3,20}$")
val PWNED = setOf("password", "12345678", "123456789", "1234567890", "qwertyui", "qwerty123", "password1", "11111111", "iloveyou", "abcd1234")
fun hash(pw: String, salt: String = rnd(16)): String =
    salt + ":" + Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(pw.toCharArray(), salt.toByteArray(), 20000, 256)).encoded)
fun checkHash(pw: String, h: String) = hash(pw, h.substringBefore(':')) == h

fun base32(b: ByteArray) = b.joinToString("") { (it.toInt() and 255).toString(2).padStart(8, '0') }.chunked(5)
    .joinToString("") { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[it.padEnd(5, '0').toInt(2)].toString() }
/** RFC 6238: HMAC-SHA1 over the 30 s step, 6 digits. */
fun totp(secret: ByteArray, step: Long): String {
    val h = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }.doFinal(ByteBuffer.allocate(8).putLong(step).array())
    return ((ByteBuffer.wrap(h, h[19].toInt() and 15, 4).int and 0x7fffffff) % 1_000_000).toString().padStart(6, '0')
}
/** A code of this step or a neighbour, each step usable once. */
fun totpOk(u: User, secret: ByteArray, code: String): Boolean {
    val t = now() / 30
    val step = (t - 1..t + 1).firstOrNull { it > u.lastStep && totp(secret, it) == code.trim() } ?: return false
    u.lastStep = step; return true
}

/** WebAuthn response JSON → (credential id, challenge from clientDataJSON). */
fun credential(response: String): Pair<String, String> = runCatching {
    val o = J.parseToJsonElement(response).jsonObject
    val cd = Base64.getUrlDecoder().decode(o["response"]!!.jsonObject["clientDataJSON"]!!.jsonPrimitive.content.trimEnd('='))
    o["id"]!!.jsonPrimitive.content to J.parseToJsonElement(cd.decodeToString()).jsonObject["challenge"]!!.jsonPrimitive.content
}.getOrElse { fail("invalid_challenge") }
/** The WebAuthn response's member [k], base64url-decoded. */
fun field(response: String, k: String): ByteArray =
    Base64.getUrlDecoder().decode(J.parseToJsonElement(response).jsonObject["response"]!!.jsonObject[k]!!.jsonPrimitive.content.trimEnd('='))
/** Whether the assertion's signature over authenticatorData and SHA-256(clientDataJSON) verifies with [key] (SPKI DER, ES256). */
fun signed(response: String, key: ByteArray) = runCatching {
    Signature.getInstance("SHA256withECDSA").run {
        initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(key)))
        update(field(response, "authenticatorData") + MessageDigest.getInstance("SHA-256").digest(field(response, "clientDataJSON")))
        verify(field(response, "signature"))
    }
}.getOrDefault(false)

fun Route.auth(s: Store) {
    h(GET, "/auth/id-available", s) { val h = q("handle").orEmpty(); j(IdAvailable(HANDLE.matches(h) && s.byHandle(h) == null)) }
    h(POST, "/auth/register", s) {
        val r = body<RegisterRequest>()
        if (!HANDLE.matches(r.handle)) fail("handle")
        if (s.byHandle(r.handle) != null) fail("handle_taken", 409)
        val ident = r.signupToken?.let { s.signups[it] ?: fail("invalid_code") }
        if (ident == null || r.password != null) r.password.orEmpty().let {
            if (it.length < 8) fail("password_too_short")
            if (it.lowercase() in PWNED) fail("password_pwned")
        }
        val inv = r.invite?.let { s.signupInvites[it]?.takeIf { i -> i.usedBy == null && i.expiresAt > now() } ?: fail("invalid_invite") }
        val u = User(nid(), r.handle, r.displayName)
        r.password?.let { u.pw = hash(it) }; ident?.let { u.ids += it; s.signups.remove(r.signupToken) }
        inv?.let { it.usedBy = SignupInviteUsedBy(u.id, u.name, now()); u.inviter = s.users[it.owner]?.name }
        s.users[u.id] = u; if (s.users.size - s.waiting.size > s.seats) s.waiting += u.id
        j(s.login(u, TOTP_SETUP))
    }
    h(POST, "/auth/password", s) {
        val r = body<PasswordLoginRequest>()
        val u = s.byHandle(r.handle)
        s.guard("pw:" + r.handle.lowercase(), u?.pw?.let { checkHash(r.password, it) } == true, "invalid_credentials", 401)
        j(s.login(u!!, if (u.totp != null) TOTP else FULL))
    }
    h(POST, "/auth/totp/setup", s) {
        val u = who
        if (sess.stage != TOTP_SETUP && sess.stage != FULL) unauthorized()
        val sec = base32(ByteArray(20).also(rng::nextBytes).also { u.totpNew = it })
        j(TotpSetup(sec, "otpauth://totp/Beacon:${u.handle}?secret=$sec&issuer=Beacon&algorithm=SHA1&digits=6&period=30"))
    }
    h(POST, "/auth/totp/verify", s) {
        val u = who; val code = body<CodeRequest>().code
        if (sess.stage == TOTP) {
            s.guard("totp:" + u.id, totpOk(u, u.totp!!, code), "invalid_code")
            sess.stage = s.full(u); return@h j(StageResult(sess.stage))
        }
        if (sess.stage != TOTP_SETUP && sess.stage != FULL) unauthorized()
        val sec = u.totpNew ?: fail("invalid_code")
        s.guard("totp:" + u.id, totpOk(u, sec, code), "invalid_code")
        u.totp = sec; u.totpNew = null; u.recovery = MutableList(8) { randomCode() }
        sess.stage = s.full(u)
        j(StageResult(sess.stage, u.recovery.filterNotNull()))
    }
    h(POST, "/auth/totp/skip", s) { if (sess.stage != TOTP_SETUP) unauthorized(); sess.stage = s.full(who); j(StageResult(sess.stage)) }
    h(POST, "/auth/recovery", s) {
        val u = who; if (sess.stage != TOTP) unauthorized()
        val i = u.recovery.indexOf(body<CodeRequest>().code.trim().lowercase())
        s.guard("totp:" + u.id, i >= 0, "invalid_code")
        u.recovery[i] = null; sess.stage = s.full(u)
        j(StageResult(sess.stage, wrappedKey = u.backup.backups.find { it.slot == i }?.wrappedKey))
    }
    h(POST, "/auth/passkey/register/options", s) {
        val u = me; val ch = rnd().also { s.challenges[it] = u.id }
        J.parseToJsonElement("""{"challenge":"$ch","rp":{"id":"rendezvous.example","name":"Beacon"},"user":{"id":"${u.id}","name":"${u.handle}",
            "displayName":${JsonPrimitive(u.name)}},"pubKeyCredParams":[{"type":"public-key","alg":-7},{"type":"public-key","alg":-257}],
            "authenticatorSelection":{"residentKey":"required","userVerification":"preferred"},"timeout":60000}""")
    }
    h(POST, "/auth/passkey/register", s) {
        val u = me; val r = body<PasskeyRequest>(); val (id, ch) = credential(r.response)
        if (s.challenges.remove(ch) != u.id) fail("invalid_challenge")
        s.passkeys[id] = Passkey(id, u.id, now(), r.deviceName, field(r.response, "publicKey")); OK
    }
    h(POST, "/auth/passkey/options", s) {
        J.parseToJsonElement("""{"challenge":"${rnd().also { s.challenges[it] = "" }}","rpId":"rendezvous.example","timeout":60000,"userVerification":"preferred"}""")
    }
    h(POST, "/auth/passkey", s) {
        val r = body<PasskeyRequest>().response; val (id, ch) = credential(r)
        if (s.challenges.remove(ch) != "") fail("invalid_challenge")
        val k = s.passkeys[id]?.takeIf { signed(r, it.key) } ?: unauthorized()
        j(s.login(s.users[k.uid]!!, FULL))
    }
    h(GET, "/auth/passkeys", s) { val u = me; j(PasskeyList(s.passkeys.values.filter { it.uid == u.id }.map { PasskeyInfo(it.id, it.at, it.name) })) }
    h(DELETE, "/auth/passkeys/{id}", s) {
        val u = me; val k = s.passkeys[p("id")]?.takeIf { it.uid == u.id } ?: notFound()
        if (u.pw == null && u.ids.isEmpty() && s.passkeys.values.count { it.uid == u.id } == 1) fail("last_login_method")
        s.passkeys.remove(k.id); OK
    }
    h(POST, "/auth/oauth/{p}/start", s) {
        val pr = Provider.decode(p("p"))?.value ?: notFound()
        j(OAuthStart("${s.root}/oauth/$pr/authorize?state=${rnd().also { s.oauthStates[it] = pr }}"))
    }
    h(POST, "/auth/oauth/{p}/callback", s) {
        val pr = p("p"); val r = body<OAuthCallbackRequest>()
        val (cp, st, subject) = s.oauthCodes.remove(r.code) ?: fail("invalid_code")
        if (s.oauthStates.remove(r.state) != pr || cp != pr || st != r.state) fail("invalid_challenge")
        val ident = "$pr:$subject"
        val owner = s.users.values.find { ident in it.ids }
        if (owner == null) j(OAuthCallbackResult(signupToken = rnd().also { s.signups[it] = ident }))
        else s.login(owner, if (owner.totp != null) TOTP else FULL).let { j(OAuthCallbackResult(it.token, it.stage)) }
    }
    h(POST, "/auth/logout", s) { s.sessions.remove(sess.token); OK }

    h(GET, "/me", s) { val u = me; j(Me(u.id, u.handle, u.name, u.pw != null, u.totp != null, u.ids.mapNotNull { Provider.decode(it.substringBefore(':')) }.distinct(), u.bio, u.avatarV, u.bannerV)) }
    h(PATCH, "/me", s) {
        val u = me; val r = body<ProfilePatch>()
        r.handle?.takeIf { !it.equals(u.handle, true) }?.let {
            if (!HANDLE.matches(it)) fail("handle"); if (s.byHandle(it) != null) fail("handle_taken", 409); u.handle = it
        }
        r.displayName?.let { u.name = it }; r.bio?.let { u.bio = it }; OK
    }
    for (k in listOf("avatar", "banner")) {
        h(PUT, "/me/$k", s) { j(AvatarResult((raw to sha256(raw).take(12)).also { me.img[k] = it }.second)) }
        h(DELETE, "/me/$k", s) { me.img.remove(k); OK }
        h(GET, "/users/{id}/$k", s) { me; user(p("id")).img[k]?.first ?: notFound() }
    }
    h(GET, "/me/availability", s) { j(me.avail?.takeIf { (it.until ?: 0) > now() } ?: AvailabilityValue()) }
    h(PUT, "/me/availability", s) { val v = body<AvailabilityValue>(); me.avail = v.copy(until = v.until ?: (now() + 12 * 3600)); OK }
    h(GET, "/me/settings", s) { me.settings }
    h(PATCH, "/me/settings", s) {
        val u = me; val n = JsonObject(u.settings + J.parseToJsonElement(raw.decodeToString()).jsonObject)
        J.decodeFromJsonElement<Settings>(n); u.settings = n; OK
    }
    h(PUT, "/me/location", s) { me.loc = body<LatLng>(); OK }
    h(GET, "/me/suspension", s) { j(who.susp) }
    h(POST, "/me/appeal", s) {
        val u = who
        if (u.susp.status != Suspension.Status.SUSPENDED || (u.susp.appealUntil ?: 0) < now()) fail("cannot_appeal")
        u.appeal = body<AppealCreate>().text; u.susp = u.susp.copy(status = Suspension.Status.APPEALED, appealed = true, appealedAt = now()); OK
    }
    h(GET, "/me/key-backup", s) { j(me.backup) }
    h(PUT, "/me/key-backup", s) { me.backup = body(); OK }
    h(GET, "/me/vehicle", s) { j(Vehicle(me.vehicle ?: notFound())) }
    h(PUT, "/me/vehicle", s) { me.vehicle = body<Vehicle>().ciphertext; OK }
    h(DELETE, "/me/vehicle", s) { me.vehicle = null; OK }
    h(GET, "/me/waitlist", s) { val u = who; j(Waitlist(s.waiting.indexOf(u.id).takeIf { it >= 0 }?.plus(1), u.inviter)) }

    fun Ctx.myDev() = s.devs[p("id")]?.takeIf { it.uid == (if (sess.stage == WAITLISTED) who else me).id } ?: notFound()
    h(POST, "/devices", s) {
        val u = if (sess.stage == WAITLISTED) who else me; val r = body<DeviceRegisterRequest>()
        val first = u.accountKey == null
        if (first) u.accountKey = r.accountPublicKey
        val d = Dev(nid(), u.id, r).apply { approved = cert != null && u.accountKey != null && r.accountPublicKey in listOf(null, u.accountKey) }
        if (s.devs.values.any { it.uid == u.id }) s.notify(u.id, "device_added", ref = d.id)
        s.devs[d.id] = d; sess.device = d.id
        j(DeviceRegisterResult(d.id, d.approved))
    }
    h(GET, "/devices", s) { val u = me; j(DeviceList(s.devs.values.filter { it.uid == u.id }.map { it.m(dev, true) })) }
    h(POST, "/devices/{id}/approve", s) {
        val r = body<DeviceApproveRequest>()
        if (dev?.let { s.devs[it]?.approved } != true) forbidden()
        myDev().apply { cert = r.certificate; sealed = r.sealedAccountKey; approved = true }; OK
    }
    h(DELETE, "/devices/{id}", s) {
        val d = myDev(); s.devs.remove(d.id); s.sessions.values.removeAll { it.device == d.id }; OK
    }
    h(PUT, "/devices/{id}/push-token", s) { myDev().push = body<PushTokenRequest>().token; OK }
    h(GET, "/users/{id}/keys", s) { me; val t = user(p("id")); j(UserKeys(t.accountKey ?: notFound(), s.devices(t.id).map { it.m(null, false) })) }
    h(GET, "/friends/keys", s) { j(FriendKeys(me.friends.mapNotNull { s.users[it] }.filter { it.accountKey != null }.map { FriendKey(it.id, it.accountKey!!, s.devices(it.id).map { d -> d.m(null, false) }) })) }
}

fun Dev.m(cur: String?, mine: Boolean) =
    Device(id, r.deviceName, r.publicKey, r.signPublicKey, r.createdAt, cert, approved, seen.takeIf { mine }, id == cur, sealed.takeIf { mine })
