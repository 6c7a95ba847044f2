/*
 * Drives FriendsModel against the test server. Peers are made directly through the API by
 * TestNet.user, and the model's own account signs up through TestNet.signedIn. Each model action
 * is followed by settle(), so the coroutines the model launched finish before the assertions read
 * its state. The tests cover handle search, saving groups, opening an invite link that carries a
 * key after '#', and refusing a check-in code for another event.
 */
package app.beacon

import android.net.Uri
import app.beacon.TestNet.handle
import app.beacon.TestNet.settle
import app.beacon.TestNet.signedIn
import app.beacon.TestNet.user
import app.beacon.core.Account
import app.beacon.core.SecureStore
import app.beacon.core.b64
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.Group
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendsModelTest {
    /**
     * Makes a new peer that sends a friend request, which the model's account then accepts, and
     * returns the peer's id. The request must exist before acceptFriend runs.
     */
    private suspend fun befriend(f: FriendsModel, tag: String): String {
        val (id, api) = user(handle(tag))
        api.requestFriend(FriendRequest(userId = f.api.me().id)); f.api.acceptFriend(id)
        return id
    }

    @Test fun searchFindsByHandleAndSkipsFriends() = runBlocking {
        val f = signedIn(handle("me")).friends
        // handle("") yields a random prefix that both users below share, so a search for it
        // matches only them.
        val p = handle("")
        val (friend, api) = user(p + "a"); val (other, _) = user(p + "b")
        api.requestFriend(FriendRequest(userId = f.api.me().id)); f.api.acceptFriend(friend)
        f.search("@$p")
        // The accepted friend is left out of the results, so only the other user is found.
        assertEquals(listOf(other), f.found.map { it.id })
        // Only the first three characters are kept: '@' plus two characters of the prefix. The
        // model finds nothing for a query that short.
        f.search("@$p".take(3))
        assertTrue(f.found.isEmpty())
    }

    @Test fun savingAGroupKeepsItsMembers() = runBlocking {
        val f = signedIn(handle("me")).friends
        val b = befriend(f, "b"); val c = befriend(f, "c")
        // The empty callback ignores completion; settle() is what waits for the save to land.
        f.saveGroup(null, "家族", listOf(b), false) {}; settle()
        val g = f.groups.single()
        assertEquals(listOf(b), g.memberIds)
        // Passing the existing id updates that group instead of adding one, so single() still
        // holds afterwards.
        f.saveGroup(g.id, "友達", listOf(b, c), true) {}; settle()
        assertEquals(Group(g.id, "友達", listOf(b, c), true), f.groups.single())
    }

    @Test fun openInvitePinsTheKeyInTheLink() = runBlocking {
        val f = signedIn(handle("me")).friends
        val (peer, api) = user(handle("p"))
        val key = ByteArray(32) { it.toByte() }
        var opened: String? = null
        // The key travels base64-encoded in the URL fragment. The callback receives the inviter's
        // id once the invite is opened.
        f.openInvite(Uri.parse(api.createInvite().url + "#" + b64(key))) { opened = it }; settle()
        assertEquals(peer, opened)
        // Opening the link pins the key from the fragment as VERIFIED for that peer.
        assertEquals(Account.Trust.VERIFIED, f.account.trust(peer, key))
    }

    @Test fun checkinRejectsACodeForAnotherEvent() = runBlocking {
        // This account never signed in. The code names event 'other' while 'ev1' is expected.
        val f = FriendsModel(Account(SecureStore(TestNet.app), Shared.crypto, TestNet.base, "t"), this, TestNet.app)
        var badge = false
        f.checkinFlow("beacon:checkin:other:123", "ev1", 35.0 to 139.0) { badge = true }; settle()
        // A mismatched code sets the bad_code error, never calls the badge callback and leaves
        // busy cleared.
        assertEquals(Triple(errorText("bad_code"), false, false), Triple(f.error, badge, f.busy))
    }
}
