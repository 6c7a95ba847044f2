// Replacement for the app's server: recruitments, DMs, group chats, their messages, media and live sockets.
package beacon.server

import app.beacon.core.api.models.*
import app.beacon.core.api.models.Recruitment.My
import app.beacon.core.api.models.Recruitment.Status.*
import app.beacon.core.api.models.RecruitmentCreate.Visibility
import io.ktor.http.*
import io.ktor.server.application.*
import io.ktor.server.response.*
import io.ktor.server.routing.*
import io.ktor.server.websocket.*
import io.ktor.websocket.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.*

fun MutableMap<String, String>.add(ks: List<SealedKey>?) = ks.orEmpty().forEach { put(it.deviceId, it.sealedKey) }
fun stale(): Nothing = fail("invalid_challenge", 409)
fun closed(): Nothing = fail("closed", 409)
/** Per-device sealed copies of a room key, by key version. */
class Keys(var v: Int = 1) {
    val m = mutableMapOf<Int, MutableMap<String, String>>()
    fun put(ver: Int, ks: List<SealedKey>?) = m.getOrPut(ver) { mutableMapOf() }.add(ks)
    fun mine(dev: String?) = m[v]?.get(dev)?.let { ConversationKey(v, it) }
}
class Msg(val mid: String, val from: String, val ref: String, val c: String, val h: String?, val at: Long)
class Dlv(val id: String, val m: Msg, val rk: String, val uid: String)
class Conn(val room: Room, val uid: String, val rk: String) { val out = Channel<Frame>(Channel.UNLIMITED); fun send(o: Any) = out.trySend(Frame.Text(o.toString())) }
fun frame(t: String, f: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject { put("t", t); f() }
val IN = setOf(My.APPLIED, My.APPROVED)
val LIVE = setOf(OPEN, MATCHED, ACTIVE)
abstract class Room(val rid: String, val at: Long = now()) {
    val msgs = mutableListOf<Msg>(); val dl = mutableListOf<Dlv>(); val media = mutableMapOf<String, ByteArray>()
    val conns = mutableListOf<Conn>(); val locs = linkedMapOf<String, String>(); var car: String? = null
    val keys = Keys()
    val lastAt get() = msgs.lastOrNull()?.at ?: at
    fun emit(t: String, except: String? = null, f: JsonObjectBuilder.() -> Unit = {}) {
        val o = frame(t, f); conns.filter { it.uid != except }.forEach { it.send(o) }
    }
    fun kick(uid: String) = conns.filter { it.uid == uid }.forEach { it.out.trySend(Frame.Close(CloseReason(4003, "removed"))) }
}
class Part(var my: My, val seats: Int)
class Rec(val id: String, val host: String, val c: RecruitmentCreate) : Room(id) {
    var status = OPEN; var endedAt: Long? = null; var rekey = false; var starting = false
    val parts = linkedMapOf<String, Part>(); val invitedBy = mutableMapOf<String, String>()
    val content = mutableMapOf<String, String>()
    val deadline = c.deadlineAt ?: c.startsAt ?: (at + 3 * 3600)
    fun seats() = parts.values.filter { it.my == My.APPROVED }.sumOf { it.seats }
    fun restatus() { if (status == OPEN || status == MATCHED) status = if (seats() > 0) MATCHED else OPEN }
}
class DmRoom(val id: String, val a: String, val b: String) : Room("dm:$id")
class Gc(val id: String, var owner: String, var name: String, val members: MutableList<String>) : Room("gc:$id") { var open = true }

fun Store.members(r: Room): Set<String> = when (r) {
    is Rec -> setOf(r.host) + r.parts.filterValues { it.my == My.APPROVED }.keys
    is DmRoom -> setOf(r.a, r.b)
    else -> (r as Gc).members.toSet()
}
fun Store.isOpen(r: Room) = when (r) {
    is Rec -> r.status == MATCHED || r.status == ACTIVE || (r.status == DONE && (r.endedAt ?: 0) + 86400 > now())
    is DmRoom -> !apart(users[r.a]!!, users[r.b]!!)
    else -> (r as Gc).open
}
/** Members whose approved devices lack the current key (none before any key was given). */
fun Store.keyless(r: Room) = if (r.keys.m.isEmpty()) null
    else members(r).filter { u -> devices(u).any { r.keys.m[r.keys.v]?.containsKey(it.id) != true } }.ifEmpty { null }
/** Who sees a recruitment: the host, its participants and invitees, and its audience. */
fun Store.sees(r: Rec, u: User): Boolean {
    val host = users[r.host]!!
    if (u.id == r.host || u.id in r.parts || u.id in r.invitedBy) return true
    if (apart(u, host) || u.id !in host.friends && r.c.visibility != Visibility.ALL) return false
    return when (r.c.visibility) {
        Visibility.ALL -> u.id in host.friends || r.c.allowFof == true && host.friends.any { u.id in users[it]!!.friends }
        Visibility.GROUPS -> groups.values.any { it.owner == r.host && it.id in r.c.groupIds.orEmpty() && u.id in it.members }
        Visibility.USERS -> u.id in r.c.userIds.orEmpty()
    }
}
fun Store.view(r: Rec, u: User, dev: String?): Recruitment {
    val member = u.id in members(r)
    return Recruitment(r.id, Recruitment.Kind.valueOf(r.c.kind.name), Recruitment.TimeMode.valueOf(r.c.timeMode.name), r.c.grid, r.c.capacity,
        r.seats(), r.deadline, Recruitment.Visibility.valueOf(r.c.visibility.name), r.c.allowFof == true, r.status, r.c.payload, sum(r.host), r.at,
        r.c.startsAt, r.c.endsAt, if (u.id == r.host) My.HOST else r.parts[u.id]?.my, r.content[dev], r.keys.mine(dev).takeIf { member }, r.endedAt,
        (r.rekey && u.id == r.host).takeIf { it }, keyless(r).takeIf { member },
        r.parts.filterValues { it.my in IN }.map { (id, p) ->
            users[id]!!.let { Participant(id, it.handle, it.name, Participant.Status.valueOf(p.my.name), p.seats, it.avatarV, r.invitedBy[id]) }
        })
}
/** Time-driven changes, run before each request: open recruitments past their deadline expire; "starting" 15 min ahead. */
fun Store.tick() = recs.values.forEach { r ->
    if (r.status == OPEN && now() > r.deadline) {
        r.status = EXPIRED; (listOf(r.host) + r.parts.keys).forEach { notify(it, "expired", ref = r.id) }
    }
    val st = r.c.startsAt
    if (!r.starting && r.status == MATCHED && st != null && st - now() in 0..900) { r.starting = true; members(r).forEach { notify(it, "starting", ref = r.id) } }
}
fun Store.room(kind: String, id: String): Room = when (kind) { "recruitments" -> recs[id]; "dms" -> dms[id]; else -> gcs[id] } ?: notFound()
fun Store.recipients(r: Room, rk: String) = members(r).flatMap { u -> devices(u).map { it.id }.ifEmpty { listOf("u:$u") } }.filter { it != rk }
fun Store.post(r: Room, uid: String, rk: String, ref: String, c: String, h: String?): Msg {
    r.msgs.find { it.from == uid && it.ref == ref }?.let { return it }
    val m = Msg(nid(), uid, ref, c, h, now()).also { r.msgs += it }
    for (k in recipients(r, rk)) {
        val d = Dlv(nid(), m, k, if (k.startsWith("u:")) k.drop(2) else devs[k]!!.uid).also { r.dl += it }
        r.conns.filter { it.rk == k }.forEach { it.send(frame("msg") { put("id", d.id); put("mid", m.mid); put("from", m.from); put("c", m.c); put("at", m.at) }) }
    }
    return m
}
fun Store.onFrame(c: Conn, f: JsonObject) {
    val r = c.room; val s = { k: String -> f[k]?.jsonPrimitive?.content.orEmpty() }
    when (s("t")) {
        "msg" -> if (!isOpen(r)) c.send(frame("error") { put("code", "closed") }) else {
            val m = post(r, c.uid, c.rk, s("ref"), s("c"), f["h"]?.jsonPrimitive?.content)
            c.send(frame("sent") { put("ref", m.ref); put("mid", m.mid); put("at", m.at) })
        }
        "where" -> { r.emit("where", c.uid) { put("u", c.uid) }; (members(r) - c.uid).forEach { notify(it, "where", c.uid, r.rid) } }
        "loc" -> { r.locs[c.uid] = s("c"); r.emit("loc", c.uid) { put("u", c.uid); put("c", s("c")) } }
        "loc-off" -> { r.locs.remove(c.uid); r.emit("loc-off", c.uid) { put("u", c.uid) } }
        "car" -> { r.car = s("c"); r.emit("car", c.uid) { put("c", s("c")) } }
    }
}

const val RECS = "/recruitments/{id}"
fun Route.rooms(s: Store) {
    fun Ctx.rec() = s.recs[p("id")]?.takeIf { s.sees(it, me) } ?: notFound()
    fun Ctx.hosted() = rec().takeIf { it.host == me.id } ?: forbidden()
    fun Ctx.part() = rec().let { it to (it.parts[me.id] ?: notFound()) }
    h(GET, "/recruitments", s) {
        val u = me; val range = u.settings["rangeKm"]?.jsonPrimitive?.doubleOrNull ?: 5.0
        j(RecruitmentList(s.recs.values.filter { r ->
            r.status in LIVE && s.sees(r, u) &&
                (u.id in s.members(r) || u.id in r.parts || u.loc == null || dist(u.loc!!.lat, u.loc!!.lng, r.c.grid.lat, r.c.grid.lng) <= range)
        }.map { s.view(it, u, dev) }))
    }
    h(GET, "/schedule", s) {
        val u = me
        j(RecruitmentList(s.recs.values.filter { it.host == u.id || it.parts[u.id]?.my in IN }
            .sortedBy { it.c.startsAt ?: it.at }.map { s.view(it, u, dev) }))
    }
    h(POST, "/recruitments", s) {
        val u = me; val c = body<RecruitmentCreate>(); if (c.capacity < 1) fail("full")
        val r = Rec(nid(), u.id, c).also { s.recs[it.id] = it }
        r.content.add(c.contentKeys); c.conversationKeys?.let { r.keys.put(1, it) }
        s.users.values.filter { it != u && u.id !in it.mutes && s.sees(r, it) }.forEach { s.notify(it.id, "recruitment", u.id, r.id) }
        j(IdResult(r.id))
    }
    h(GET, RECS, s) { s.view(rec(), me, dev).let { j(it) } }
    h(DELETE, RECS, s) {
        val r = hosted(); if (r.status !in LIVE) closed()
        r.status = CANCELLED; r.endedAt = now()
        r.parts.filterValues { it.my in IN }.keys.forEach { s.notify(it, "cancelled", r.host, r.id) }
        r.emit("end"); r.emit("error") { put("code", "closed") }; OK
    }
    h(POST, "$RECS/done", s) { val r = hosted(); if (r.status != MATCHED && r.status != ACTIVE) closed(); r.status = DONE; r.endedAt = now(); r.emit("end"); OK }
    h(POST, "$RECS/start", s) {
        val r = hosted(); if (r.status != MATCHED) closed()
        r.status = ACTIVE; (s.members(r) - r.host).forEach { s.notify(it, "pickup", r.host, r.id) }; r.emit("start"); OK
    }
    h(PUT, "$RECS/keys", s) {
        val r = rec(); val u = me; val k = body<KeysPut>(); if (u.id !in s.members(r)) forbidden()
        if (k.keyType == KeysPut.KeyType.CONTENT) r.content.add(k.keys)
        else if (k.keyVersion == r.keys.v + 1 && u.id == r.host) { r.keys.v = k.keyVersion; r.keys.put(k.keyVersion, k.keys); r.rekey = false }
        else if (k.keyVersion == r.keys.v) r.keys.put(k.keyVersion, k.keys) else stale()
        r.emit("changed"); OK
    }
    h(POST, "$RECS/join", s) {
        val r = rec(); val u = me; val seats = body<JoinRequest>().seats ?: 1
        if (u.id == r.host || r.parts[u.id]?.my in IN) fail("already_applied", 409)
        if (r.status != OPEN && r.status != MATCHED || now() > r.deadline || r.parts[u.id]?.my == My.REJECTED) closed()
        if (r.seats() + seats > r.c.capacity) fail("full", 409)
        r.parts[u.id] = Part(My.APPLIED, seats); s.notify(r.host, "joined", u.id, r.id); r.emit("changed"); OK
    }
    h(DELETE, "$RECS/join", s) {
        val (r, p) = part(); if (p.my !in IN) notFound()
        if (p.my == My.APPROVED) r.rekey = r.keys.m.isNotEmpty()
        p.my = My.LEFT; r.restatus(); r.kick(me.id); s.notify(r.host, "left", me.id, r.id); r.emit("changed"); OK
    }
    fun Ctx.target() = hosted().let { it to (it.parts[p("uid")] ?: notFound()) }
    h(POST, "$RECS/participants/{uid}/approve", s) {
        val (r, p) = target(); if (p.my != My.APPLIED) notFound()
        if (r.status != OPEN && r.status != MATCHED) closed()
        if (r.seats() + p.seats > r.c.capacity) fail("full", 409)
        p.my = My.APPROVED; r.keys.put(r.keys.v, body<ApproveRequest>().conversationKeys); r.restatus()
        s.notify(p("uid"), "approved", r.host, r.id); r.emit("changed"); OK
    }
    h(POST, "$RECS/participants/{uid}/reject", s) {
        val (r, p) = target(); if (p.my != My.APPLIED) notFound()
        p.my = My.REJECTED; s.notify(p("uid"), "rejected", r.host, r.id); r.emit("changed"); OK
    }
    h(DELETE, "$RECS/participants/{uid}", s) {
        val (r, p) = target(); if (p.my !in IN) notFound()
        if (p.my == My.APPROVED) r.rekey = r.keys.m.isNotEmpty()
        p.my = My.REJECTED; r.restatus(); r.kick(p("uid")); s.notify(p("uid"), "removed", r.host, r.id); r.emit("changed"); OK
    }
    h(POST, "$RECS/invite", s) {
        val r = rec(); val u = me; val b = body<InviteRequest>()
        if (u.id !in s.members(r)) forbidden()
        if (b.userId !in u.friends && b.userId != r.host) notFound()
        if (b.userId !in r.invitedBy && b.userId != r.host) r.invitedBy[b.userId] = u.id
        r.content.add(b.contentKeys); s.notify(b.userId, "invited", u.id, r.id); OK
    }

    h(POST, "/dms", s) {
        val u = me; val b = body<DmCreate>(); val t = user(b.userId); if (t == u || s.apart(u, t)) notFound()
        val d = s.dms.values.find { setOf(it.a, it.b) == setOf(u.id, t.id) } ?: DmRoom(nid(), u.id, t.id).also { s.dms[it.id] = it }
        d.keys.put(d.keys.v, b.keys); j(IdResult(d.id))
    }
    fun Ctx.dm() = s.dms[p("id")]?.takeIf { me.id == it.a || me.id == it.b } ?: notFound()
    fun Ctx.unread(r: Room) = r.dl.count { it.rk == rk }
    h(GET, "/dms", s) {
        val u = me
        j(DmList(s.dms.values.filter { u.id == it.a || u.id == it.b }.sortedByDescending { it.lastAt }
            .map { DmSummary(it.id, s.sum(if (it.a == u.id) it.b else it.a), unread(it), it.lastAt) }))
    }
    h(GET, "/dms/{id}", s) { val d = dm(); j(Dm(d.id, s.sum(if (d.a == me.id) d.b else d.a), s.isOpen(d), d.lastAt, d.keys.mine(dev), s.keyless(d))) }
    h(PUT, "/dms/{id}/keys", s) { val d = dm(); val k = body<DmKeysPut>(); d.rekeyed(k.keyVersion, k.keys); d.emit("changed"); OK }

    fun Ctx.gc() = s.gcs[p("id")]?.takeIf { me.id in it.members } ?: notFound()
    h(POST, "/group-chats", s) {
        val u = me; val b = body<GroupChatCreate>()
        val g = Gc(nid(), u.id, b.name, (listOf(u.id) + b.userIds.filter { it in u.friends }).distinct().toMutableList()).also { s.gcs[it.id] = it }
        g.keys.put(1, b.keys); j(IdResult(g.id))
    }
    h(GET, "/group-chats", s) {
        val u = me
        j(GroupChatList(s.gcs.values.filter { u.id in it.members }.sortedByDescending { it.lastAt }.map { GroupChatSummary(it.id, it.name, unread(it), it.lastAt, it.keys.mine(dev)) }))
    }
    h(GET, "/group-chats/{id}", s) {
        val g = gc(); val k = g.keys.mine(dev)
        j(GroupChat(g.id, g.name, g.owner, g.members.map { s.sum(it) }, g.keys.v, g.open, g.lastAt, k, k, s.keyless(g)))
    }
    h(PUT, "/group-chats/{id}/keys", s) { val g = gc(); val k = body<DmKeysPut>(); if (k.keyVersion != g.keys.v) stale(); g.keys.put(k.keyVersion, k.keys); OK }
    h(POST, "/group-chats/{id}/rekey", s) {
        val g = gc(); val k = body<GroupChatRekey>(); if (k.keyVersion != g.keys.v) stale()
        g.keys.v++; g.keys.put(g.keys.v, k.keys); g.name = k.name; g.open = true; g.emit("changed"); OK
    }
    h(POST, "/group-chats/{id}/members", s) {
        val g = gc(); val k = body<GroupChatMemberAdd>(); if (k.keyVersion != g.keys.v) stale()
        if (k.userId !in me.friends) notFound()
        if (k.userId !in g.members) g.members += k.userId
        g.keys.put(k.keyVersion, k.keys); g.emit("changed"); OK
    }
    h(DELETE, "/group-chats/{id}/members/{uid}", s) {
        val g = gc(); val t = p("uid"); if (me.id != g.owner && me.id != t || t !in g.members) forbidden()
        g.members -= t; g.open = false; g.kick(t); if (g.owner == t) g.members.firstOrNull()?.let { g.owner = it }
        if (g.members.isEmpty()) s.gcs.remove(g.id); g.emit("changed"); OK
    }

    for (kind in listOf("recruitments", "dms", "group-chats")) {
        fun Ctx.member() = s.room(kind, p("id")).also { if (me.id !in s.members(it)) forbidden() }
        h(GET, "/$kind/{id}/messages", s) {
            val r = member(); val u = me
            j(MessageList(r.dl.filter { it.rk == rk }.map { Message(it.id, it.m.mid, it.m.from, it.m.c, it.m.at) },
                r.msgs.filter { m -> m.from == u.id && r.dl.any { it.m == m && it.uid != u.id } }.map { it.mid }))
        }
        h(POST, "/$kind/{id}/messages/ack", s) {
            val r = member(); val ids = body<AckRequest>().ids.toSet()
            val done = r.dl.filter { it.rk == rk && it.id in ids }.also { r.dl.removeAll(it) }.map { it.m }.distinct()
                .filter { m -> r.dl.none { it.m == m && it.uid != m.from } }
            done.groupBy { it.from }.forEach { (from, ms) ->
                val f = frame("recv") { putJsonArray("mids") { ms.forEach { add(it.mid) } } }
                r.conns.filter { it.uid == from }.forEach { it.send(f) }
            }
            OK
        }
        h(POST, "/$kind/{id}/media", s) { val r = member(); j(IdResult(nid().also { r.media[it] = raw })) }
        h(GET, "/$kind/{id}/media/{mid}", s) { member().media[p("mid")] ?: notFound() }
        route("/$kind/{id}/live") {
            (this as RoutingNode).intercept(ApplicationCallPipeline.Plugins) {
                val call = context
                val f = s.lock.withLock {
                    runCatching {
                        val ss = s.session(call) ?: unauthorized()
                        val r = s.room(kind, call.parameters["id"]!!)
                        if (ss.stage != Stage.FULL || ss.uid !in s.members(r)) forbidden()
                        if (!s.isOpen(r)) closed()
                    }.exceptionOrNull()
                }
                if (f != null) {
                    val x = f as? Fail ?: Fail(500, "internal")
                    call.respondText(errorBody(x), ContentType.Application.Json, HttpStatusCode.fromValue(x.status))
                    finish()
                }
            }
            webSocket {
                val c = s.lock.withLock {
                    val ss = s.session(call)!!; val r = s.room(kind, call.parameters["id"]!!)
                    Conn(r, ss.uid, ss.device ?: "u:${ss.uid}").also { c ->
                        val first = r.conns.none { it.uid == c.uid }; r.conns += c
                        c.send(frame("hello") {
                            putJsonArray("in") { r.conns.map { it.uid }.distinct().forEach { add(it) } }
                            putJsonArray("locs") { r.locs.forEach { (u, l) -> addJsonObject { put("u", u); put("c", l) } } }; put("car", r.car)
                        })
                        if (first) r.emit("in", c.uid) { put("u", c.uid) }
                    }
                }
                val pump = launch { for (f in c.out) { send(f); if (f is Frame.Close) break } }
                try {
                    for (f in incoming) if (f is Frame.Text) runCatching { J.parseToJsonElement(f.readText()).jsonObject }.getOrNull()?.let { s.lock.withLock { s.onFrame(c, it) } }
                } finally {
                    s.lock.withLock { c.room.conns -= c; if (c.room.conns.none { it.uid == c.uid }) c.room.emit("out", c.uid) { put("u", c.uid) } }
                    pump.cancel()
                }
            }
        }
    }
}

/** A DM key write: the current version adds copies, the next one replaces the key. */
fun DmRoom.rekeyed(v: Int, ks: List<SealedKey>) {
    when (v) { keys.v -> keys.put(v, ks); keys.v + 1 -> { keys.v = v; keys.put(v, ks) }; else -> stale() }
}
