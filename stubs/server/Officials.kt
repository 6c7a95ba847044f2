// Replacement for the app's server: officials, events, posts, badges, reports, app version, OAuth page, Mapbox geocoding.
package beacon.server

import app.beacon.core.api.models.*
import io.ktor.http.*
import io.ktor.server.response.*
import io.ktor.server.routing.*
import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.util.Base64
import java.util.zip.*
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.*

class Ev(val id: String, val owner: String, val c: OfficialEventCreate) {
    var cancelled = false; val parts = mutableSetOf<String>(); val checkins = mutableSetOf<String>()
    val code = randomCode(); var image: ByteArray? = null; var imageV: String? = null
}
class Post(val id: String, val owner: String, val body: String, val image: ByteArray?, val at: Long)
class Rep(val id: String, val by: String, val r: ReportCreate, val target: String?, val at: Long)

fun Store.event(e: Ev, u: User) = OfficialEvent(e.id, e.c.title, e.c.placeName, e.c.lat, e.c.lng, e.c.startsAt, e.c.endsAt, e.c.badge != false,
    e.parts.size, u.id in e.parts, e.cancelled, sum(e.owner), e.c.note, e.c.capacity, e.c.badgeName, e.imageV)
fun Store.anns(ids: Set<String>) = anns.filter { it.eventId in ids }.sortedByDescending { it.createdAt }
fun Post.m() = OfficialPost(id, body, image != null, at)
/** libsodium crypto_auth: HMAC-SHA-512 cut to 256 bits. */
fun evidence(text: String, key: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(
    Mac.getInstance("HmacSHA512").apply { init(SecretKeySpec(Base64.getUrlDecoder().decode(key), "HmacSHA512")) }.doFinal(text.toByteArray()).copyOf(32))
/**
 * The archive holds a single text entry with no AndroidManifest.xml, code or signature, so unlike
 * a real APK it cannot be installed on Android; it only gives the download route and its SHA-256
 * some bytes to serve.
 */
fun apkBytes(version: Int): ByteArray = ByteArrayOutputStream().also { o ->
    ZipOutputStream(o).use { z -> z.putNextEntry(ZipEntry("META-INF/beacon.txt").apply { time = 0 }); z.write("Beacon creator $version\n".toByteArray()) }
}.toByteArray()

fun Route.officials(s: Store) {
    fun Ctx.official() = me.takeIf { it.isOfficial } ?: fail("not_official", 403)
    fun Ctx.ev() = s.events[p("id")] ?: notFound()
    fun Ctx.own() = ev().takeIf { it.owner == me.id } ?: forbidden()
    h(GET, "/officials", s) {
        val u = me
        j(OfficialList(s.users.values.filter { it.isOfficial }.map { o ->
            Official(o.id, o.handle, o.name, o.id in u.follows, o.avatarV, s.avail(o), o.bio,
                s.events.values.filter { it.owner == o.id && !it.cancelled && it.c.startsAt > now() }.minOfOrNull { it.c.startsAt })
        }))
    }
    h(GET, "/officials/{id}/events", s) {
        val u = me; val es = s.events.values.filter { it.owner == p("id") }
        j(OfficialPage(es.map { s.event(it, u) }, s.anns(es.map { it.id }.toSet()), s.posts.values.filter { it.owner == p("id") }.reversed().map { it.m() }))
    }
    h(GET, "/officials/{id}/posts", s) { me; j(OfficialPostList(s.posts.values.filter { it.owner == p("id") }.reversed().map { it.m() })) }
    h(PUT, "/follows/{id}", s) { if (user(p("id")).isOfficial) me.follows.putIfAbsent(p("id"), now()) else notFound(); OK }
    h(DELETE, "/follows/{id}", s) { me.follows.remove(p("id")); OK }
    h(PUT, "/follows/{id}/read", s) { val u = me; if (p("id") in u.follows) u.follows[p("id")] = now(); OK }
    h(GET, "/official-posts", s) {
        val u = me
        j(OfficialPostRooms(((if (u.isOfficial) listOf(u.id) else emptyList()) + u.follows.keys).distinct().map { o ->
            OfficialPostRoom(s.sum(o), if (o == u.id) 0 else s.posts.values.count { it.owner == o && it.at > u.follows[o]!! })
        }))
    }
    h(POST, "/official-posts", s) {
        val u = official(); val b = body<OfficialPostCreate>()
        val p = Post(nid(), u.id, b.body.orEmpty(), b.image?.let { Base64.getDecoder().decode(it) }, now()).also { s.posts[it.id] = it }
        s.users.values.filter { u.id in it.follows }.forEach { s.notify(it.id, "official_post", u.id, u.id) }
        j(IdResult(p.id))
    }
    h(DELETE, "/official-posts/{id}", s) { s.posts[p("id")]?.takeIf { it.owner == me.id } ?: notFound(); s.posts.remove(p("id")); OK }
    h(GET, "/official-posts/{id}/image", s) { me; s.posts[p("id")]?.image ?: notFound() }
    h(GET, "/official-events", s) {
        val u = me
        j(OfficialEventList(s.events.values.filter { (it.owner in u.follows || u.id in it.parts || it.owner == u.id) && it.c.endsAt + 86400 > now() }
            .sortedBy { it.c.startsAt }.map { s.event(it, u) }))
    }
    h(POST, "/official-events", s) {
        val u = official(); val e = Ev(nid(), u.id, body()).also { s.events[it.id] = it }
        s.users.values.filter { u.id in it.follows }.forEach { s.notify(it.id, "official_event", u.id, e.id) }
        j(IdResult(e.id))
    }
    h(GET, "/official-events/{id}", s) {
        val e = ev(); JsonObject(j(s.event(e, me)).jsonObject + ("announcements" to j(s.anns(setOf(e.id))))) // OfficialEventDetail
    }
    h(DELETE, "/official-events/{id}", s) { val e = own(); e.cancelled = true; e.parts.forEach { s.notify(it, "official_cancelled", e.owner, e.id) }; OK }
    h(PUT, "/official-events/{id}/participation", s) {
        val e = ev(); val u = me
        if (e.cancelled || e.c.endsAt < now()) fail("closed", 409)
        if (u.id !in e.parts && e.c.capacity?.let { e.parts.size >= it } == true) fail("full", 409)
        e.parts += u.id; OK
    }
    h(DELETE, "/official-events/{id}/participation", s) { ev().parts -= me.id; OK }
    h(POST, "/official-events/{id}/announcements", s) {
        val e = own(); val a = Announcement(nid(), e.id, body<AnnouncementCreate>().body, now(), e.c.title).also { s.anns += it }
        e.parts.forEach { s.notify(it, "official_announcement", e.owner, e.id) }; j(IdResult(a.id))
    }
    h(PUT, "/official-events/{id}/image", s) { val e = own(); e.image = raw; e.imageV = sha256(raw).take(12); j(AvatarResult(e.imageV!!)) }
    h(GET, "/official-events/{id}/image", s) { me; ev().image ?: notFound() }
    h(GET, "/official-events/{id}/venue", s) { val e = own(); j(Venue(e.code, e.checkins.size, e.c.endsAt)) }
    h(POST, "/official-events/{id}/checkin", s) {
        val e = ev(); val u = me; val r = body<CheckinRequest>()
        if (e.cancelled || r.token != e.code) fail("bad_code")
        if (now() !in e.c.startsAt - 3600..e.c.endsAt) fail("not_open")
        if (u.id !in e.parts) fail("not_joined")
        if (dist(r.lat, r.lng, e.c.lat, e.c.lng) > 1.0) fail("wrong_place")
        e.checkins += u.id
        if (e.c.badge == false) return@h j(IdResult(e.id))
        val b = u.badges.find { it.eventId == e.id }
            ?: Badge(nid(), Badge.Kind.EVENT, e.c.badgeName ?: e.c.title, "event", "#F2A93B", e.id, e.imageV).also { u.badges += it }
        j(IdResult(b.id))
    }
    h(GET, "/me/badges", s) {
        val u = me
        j(BadgeList((if (u.isOfficial) listOf(Badge("official:" + u.id, Badge.Kind.OFFICIAL, "公式", "official", "#3B82F6")) else emptyList()) + u.badges))
    }
    h(PUT, "/me/badges", s) { val u = me; val shown = body<BadgesPut>().shown; u.badges = u.badges.map { b -> b.copy(shownOrder = (shown.indexOf(b.id) + 1).takeIf { it > 0 }) }; OK }
    h(GET, "/me/official", s) { j(OfficialStatus(me.official)) }
    h(POST, "/me/official", s) {
        val u = me; body<OfficialApply>()
        if (u.official == OfficialStatus.Status.PENDING || u.isOfficial) fail("already_applied", 409)
        if (u.friends.isNotEmpty()) fail("has_friends")
        u.official = OfficialStatus.Status.APPROVED
        j(OfficialStatus(u.official))
    }

    h(POST, "/reports", s) {
        val u = me; val r = body<ReportCreate>()
        val target = when (r.kind) { ReportCreate.Kind.RECRUITMENT -> s.recs[r.targetId]?.host; else -> s.users[r.targetId]?.id }
        val rep = Rep(nid(), u.id, r, target, now()).also { s.reports[it.id] = it }
        val all = s.recs.values + s.dms.values + s.gcs.values
        val proven = r.messages.orEmpty().all { m -> all.any { room -> room.msgs.any { it.mid == m.mid && it.from == m.from && it.h == runCatching { evidence(m.text, m.key) }.getOrNull() } } }
        if (!proven || target == null) s.notify(u.id, "report_dismissed", ref = rep.id)
        else {
            val by = s.reports.values.filter { it.target == target && it.at > now() - 30 * 86400 }
            val t = s.users[target]!!
            if (by.map { it.by }.distinct().size >= 3 && t.susp.status == Suspension.Status.NONE) {
                s.suspend(t.id)
                by.forEach { s.notify(it.by, "report_actioned", ref = it.id) }
            }
        }
        j(IdResult(rep.id))
    }
    h(GET, "/app/version", s) { j(AppVersion(s.appVersion, "${s.root}/app/beacon-creator.apk", sha256(s.apk))) }
}

class Place(val name: String, val address: String, val lat: Double, val lng: Double) { val key = norm(name + " " + address) }
fun norm(t: String) = Normalizer.normalize(t, Normalizer.Form.NFKC).lowercase()
val PLACES by lazy {
    Store::class.java.getResource("/places.tsv")!!.readText().lines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('\t').let { f -> Place(f[0], f[1], f[2].toDouble(), f[3].toDouble()) } }
}

/** Pages at the host root: the OAuth stand-in's sign-in page, the apk, and Mapbox forward geocoding (v6). */
fun Route.pages(s: Store) {
    get("/oauth/{p}/authorize") {
        val p = call.parameters["p"]!!; val st = call.request.queryParameters["state"].orEmpty(); val login = call.request.queryParameters["login"]
        val known = s.lock.withLock { s.oauthStates[st] == p }
        if (!known) return@get call.respondText("unknown state", status = HttpStatusCode.BadRequest)
        // Any non-blank account name is accepted, with no password or consent step. A real OAuth
        // 2.0 authorization endpoint authenticates the user before it issues a code.
        if (login.isNullOrBlank()) return@get call.respondText("""<!doctype html><meta charset="utf-8"><title>$p</title>
            <form method="get"><input type="hidden" name="state" value="$st"><label>$p のアカウント名 <input name="login"></label>
            <button>ログイン</button></form>""", ContentType.Text.Html)
        val code = rnd(); s.lock.withLock { s.oauthCodes[code] = Triple(p, st, login) }
        call.respondRedirect("beacon://oauth/$p?code=$code&state=$st")
    }
    get("/app/beacon-creator.apk") { call.respondBytes(s.apk, ContentType.parse("application/vnd.android.package-archive")) }
    get("/search/geocode/v6/forward") {
        val qp = call.request.queryParameters
        val words = norm(qp["q"].orEmpty()).split(Regex("[\\s　,、]+")).filter { it.isNotEmpty() }
        val near = qp["proximity"]?.split(',')?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 2 }
        // The search runs only when there is no country parameter or when jp is among its codes.
        // Any other country list gives an empty collection, whereas Mapbox would search those
        // countries.
        val jp = qp["country"]?.lowercase()?.split(',')?.contains("jp") != false
        // Results come only from the bundled places list, matched when every query word occurs in
        // the normalized name plus address. With proximity they are sorted strictly by distance,
        // while Mapbox only biases ranking toward that point. The limit is not capped at Mapbox's
        // maximum of 10.
        val hits = PLACES.filter { p -> jp && words.isNotEmpty() && words.all { it in p.key } }
            .sortedBy { p -> near?.let { dist(p.lat, p.lng, it[1], it[0]) } ?: (if (words.all { it in norm(p.name) }) 0.0 else 1e4) + p.name.length }
            .take(qp["limit"]?.toIntOrNull() ?: 5)
        // Each feature carries only feature_type poi, name, place_formatted and coordinates, so
        // properties Mapbox also returns, such as mapbox_id, full_address and context, are absent.
        val fs = hits.joinToString(",") { p ->
            """{"type":"Feature","geometry":{"type":"Point","coordinates":[${p.lng},${p.lat}]},"properties":{"feature_type":"poi",""" +
                """"name":${JsonPrimitive(p.name)},"place_formatted":${JsonPrimitive(p.address)},"coordinates":{"longitude":${p.lng},"latitude":${p.lat}}}}"""
        }
        // The collection has no attribution member, which Mapbox geocoding responses include.
        call.respondText("""{"type":"FeatureCollection","features":[$fs]}""", ContentType.Application.Json)
    }
}
