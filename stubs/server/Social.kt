// Replacement for the app's server: users, friends, invites, blocks, mutes, groups and notifications.
package beacon.server

import app.beacon.core.api.models.*
import io.ktor.server.routing.Route

class Grp(val id: String, val owner: String, var name: String, var members: List<String>)
class Notice(val id: String, val uid: String, val type: String, val at: Long, val actor: String?, val ref: String?) { var read = false }

fun Store.notify(uid: String, type: String, actor: String? = null, ref: String? = null) {
    if (actor == null || actor !in (users[uid]?.blocks ?: return)) notices += Notice(nid(), uid, type, now(), actor, ref)
}
fun Store.rel(a: User, b: User) = when {
    b.id in a.friends -> FoundUser.Relation.FRIEND
    b.id in a.asked -> FoundUser.Relation.OUTGOING
    a.id in b.asked -> FoundUser.Relation.INCOMING
    else -> FoundUser.Relation.NONE
}
fun Store.befriend(a: User, b: User) { a.friends += b.id; b.friends += a.id; a.asked -= b.id; b.asked -= a.id }
fun Store.unfriend(a: User, b: User) { a.friends -= b.id; b.friends -= a.id; a.asked -= b.id; b.asked -= a.id }
fun Store.apart(a: User, b: User) = b.id in a.blocks || a.id in b.blocks
fun SInv.m() = SignupInvite(code, "https://qr-invite.example/s/$code", expiresAt, usedBy)

fun Route.social(s: Store) {
    h(GET, "/users", s) {
        val u = me; val q = q("handle").orEmpty().removePrefix("@").lowercase()
        j(FoundUserList(s.users.values.filter { it != u && q.isNotEmpty() && !s.apart(u, it) && it.handle.lowercase().startsWith(q) }.take(20)
            .map { FoundUser(it.id, it.handle, it.name, it.isOfficial, it.id in u.follows, s.rel(u, it), it.avatarV, s.avail(it)) }))
    }
    h(GET, "/users/{id}", s) {
        val u = me; val t = user(p("id")); if (s.apart(u, t)) notFound()
        val mutual = (u.friends intersect t.friends).map { s.sum(it) }
        j(Profile(t.id, t.handle, t.name, if (t == u) Profile.Relation.SELF else Profile.Relation.valueOf(s.rel(u, t).name), t.id in u.mutes,
            mutual.size, mutual, t.avatarV, t.bannerV, s.avail(t), t.bio, t.badges.filter { it.shownOrder != null }.sortedBy { it.shownOrder },
            t.isOfficial, t.id in u.follows, s.users.values.count { t.id in it.follows }))
    }
    h(GET, "/friends", s) { val u = me; j(FriendList(u.friends.map { s.users[it]!! }.map { Friend(it.id, it.handle, it.name, it.id in u.mutes, it.avatarV, s.avail(it)) })) }
    h(DELETE, "/friends/{id}", s) { s.unfriend(me, user(p("id"))); OK }
    h(POST, "/friend-requests", s) {
        val u = me; val r = body<FriendRequest>()
        val t = (r.userId?.let { s.users[it] } ?: r.handle?.let { s.byHandle(it.removePrefix("@")) })?.takeIf { it != u && !s.apart(u, it) } ?: notFound()
        if (t.isOfficial || u.isOfficial) fail("official")
        val st = when {
            t.id in u.friends -> FriendRequestResult.Status.FRIEND
            u.id in t.asked -> FriendRequestResult.Status.FRIEND.also { s.befriend(u, t); s.notify(t.id, "friend_accepted", u.id) }
            else -> FriendRequestResult.Status.OUTGOING.also { if (u.asked.add(t.id)) s.notify(t.id, "friend_request", u.id) }
        }
        j(FriendRequestResult(st))
    }
    h(GET, "/friend-requests", s) { val u = me; j(FriendRequests(s.users.values.filter { u.id in it.asked }.map { s.sum(it) }, u.asked.map { s.sum(it) })) }
    h(POST, "/friend-requests/{id}/accept", s) {
        val u = me; val r = user(p("id")); if (u.id !in r.asked) notFound()
        s.befriend(u, r); s.notify(r.id, "friend_accepted", u.id); OK
    }
    h(POST, "/friend-requests/{id}/decline", s) { val u = me; user(p("id")).asked -= u.id; OK }
    h(GET, "/suggestions", s) {
        val u = me
        val c = u.friends.flatMap { s.users[it]!!.friends }.filter { it != u.id && it !in u.friends }.groupingBy { it }.eachCount()
        j(SuggestionList(c.entries.map { s.users[it.key]!! to it.value }
            .filter { (t, _) -> !s.apart(u, t) && !t.isOfficial && t.settings["suggestable"].toString() != "false" }
            .sortedByDescending { it.second }.take(20).map { (t, n) -> Suggestion(t.id, t.handle, t.name, n, t.avatarV) }))
    }
    h(POST, "/invites", s) {
        val u = me; val t = rnd(16); val exp = now() + 7 * 86400
        s.invites[t] = u.id to exp; j(Invite(t, "https://qr-invite.example/i/$t", exp))
    }
    h(GET, "/invites/{token}", s) { me; j(s.sum(s.invites[p("token")]?.takeIf { it.second > now() }?.first ?: fail("invalid_invite", 404))) }
    h(GET, "/blocks", s) { j(BlockList(me.blocks.map { s.sum(it) })) }
    h(POST, "/blocks", s) { val u = me; val t = s.users[body<UserRef>().userId] ?: notFound(); s.unfriend(u, t); u.blocks += t.id; OK }
    h(DELETE, "/blocks/{id}", s) { me.blocks -= p("id"); OK }
    h(PUT, "/mutes/{id}", s) { me.mutes += p("id"); OK }
    h(DELETE, "/mutes/{id}", s) { me.mutes -= p("id"); OK }
    h(GET, "/signup-invites", s) { val u = me; j(SignupInviteList(u.invitesLeft, s.signupInvites.values.filter { it.owner == u.id }.map { it.m() })) }
    h(POST, "/signup-invites", s) {
        val u = me; if (u.invitesLeft <= 0) fail("invite_limit")
        u.invitesLeft--; j(SInv(randomCode(), u.id, now() + 14 * 86400).also { s.signupInvites[it.code] = it }.m())
    }
    h(DELETE, "/signup-invites/{code}", s) {
        val u = me; s.signupInvites[p("code")]?.takeIf { it.owner == u.id && it.usedBy == null } ?: notFound()
        s.signupInvites.remove(p("code")); u.invitesLeft++; OK
    }
    h(GET, "/signup-invites/{code}/check", s) {
        val i = s.signupInvites[p("code")]?.takeIf { it.usedBy == null && it.expiresAt > now() }
        j(SignupInviteCheck(i != null, i?.let { s.users[it.owner]?.name }))
    }

    h(GET, "/groups", s) { val u = me; j(GroupList(s.groups.values.filter { it.owner == u.id }.map { Group(it.id, it.name, it.members, it.id in u.mutes) })) }
    h(POST, "/groups", s) { val u = me; val g = body<GroupCreate>(); j(IdResult(Grp(nid(), u.id, g.name, g.memberIds.filter { it in u.friends }).also { s.groups[it.id] = it }.id)) }
    fun Ctx.grp() = s.groups[p("id")]?.takeIf { it.owner == me.id } ?: notFound()
    h(PATCH, "/groups/{id}", s) { grp().name = body<GroupName>().name; OK }
    h(DELETE, "/groups/{id}", s) { s.groups.remove(grp().id); OK }
    h(PUT, "/groups/{id}/members", s) { val g = grp(); g.members = body<MemberIds>().memberIds.filter { it in me.friends }; OK }

    h(GET, "/notifications", s) {
        val u = me
        j(NotificationList(s.notices.filter { it.uid == u.id }.reversed().map { n ->
            Notification(n.id, n.type, n.at, n.read, n.ref, n.actor?.let { s.sum(it) },
                s.recs[n.ref]?.let { NotificationRecruitment(it.id, NotificationRecruitment.Kind.valueOf(it.c.kind.name), it.c.payload, it.content[dev]) },
                s.events[n.ref]?.let { OfficialEventRef(it.id, it.c.title) },
                s.reports[n.ref]?.let { NotificationReport(NotificationReport.Kind.valueOf(it.r.kind.name), s.users[it.target]?.name.orEmpty(), it.at) })
        }))
    }
    h(POST, "/notifications/read", s) {
        val u = me; val ids = body<ReadRequest>().ids
        s.notices.filter { it.uid == u.id && (ids == null || it.id in ids) }.forEach { it.read = true }; OK
    }
}
