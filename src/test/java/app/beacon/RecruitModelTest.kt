/*
 * Runs RecruitModel on two simulated phones, each with its own preference store, through the life
 * of a recruitment. The host creates it, invites a friend, and the friend reads the sealed payload
 * and applies. After the host approves, both ends hold the same chat key. A second test checks
 * that shared text fills a draft.
 */
package app.beacon

import android.content.ContextWrapper
import app.beacon.TestNet.PW
import app.beacon.TestNet.app
import app.beacon.TestNet.handle
import app.beacon.TestNet.settle
import app.beacon.core.Account
import app.beacon.core.Place
import app.beacon.core.SecureStore
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.Participant
import app.beacon.core.api.models.RecruitmentCreate
import app.beacon.core.api.models.RegisterRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecruitModelTest {
    /** One phone each: its own secure store over the test app. */
    private suspend fun phone(tag: String) = Account(SecureStore(object : ContextWrapper(app) {
        // Appending the tag to every preferences file name keeps each phone's stored data apart
        // while both share one app context.
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences(name + tag, mode)
    }), Shared.crypto, TestNet.base, tag).apply { register(RegisterRequest(handle(tag), tag, PW)); totpSkip() }

    @Test fun invitedFriendOpensJoinsAndGetsTheChatKeyOnApproval() = runBlocking {
        val a = phone("a"); val b = phone("b")
        val bId = b.api.me().id
        a.api.requestFriend(FriendRequest(userId = bId)); b.api.acceptFriend(a.api.me().id)
        val host = RecruitModel(a, this, app); val guest = RecruitModel(b, this, app)
        host.draft = Draft(title = "夕飯", place = Place("渋谷", 35.658, 139.701), visibility = RecruitmentCreate.Visibility.USERS)
        var id = ""
        host.create(emptyList()) { id = it }; settle()
        // Before any invite the guest cannot read a content key. A refused request also counts as
        // null here.
        assertNull(runCatching { b.api.recruitment(id).contentKey }.getOrNull())
        host.open(id); settle()
        // invite takes the detail loaded by open, so open has to run first.
        host.invite(host.detail!!, bId) {}; settle()
        guest.open(id); settle()
        assertEquals("夕飯", guest.payload(guest.detail!!)!!.title)
        guest.join(); settle()
        // Reopened so the host's detail shows the guest's APPLIED status.
        host.open(id); settle()
        assertEquals(Participant.Status.APPLIED, host.detail!!.participants!!.single { it.id == bId }.status)
        host.approve(bId); settle()
        guest.open(id); settle()
        // Each phone opens the conversation key sealed for it. Equal bytes show that approval
        // delivered the host's chat key to the guest.
        val mine = a.openKey(host.detail!!.conversationKey!!.sealedKey)!!
        assertArrayEquals(mine, b.openKey(guest.detail!!.conversationKey!!.sealedKey))
    }

    @Test fun fromShareOfANamedTextFillsADraft() = runBlocking {
        val r = RecruitModel(phone("s"), this, app)
        var done = false
        // Two lines of text: the first becomes the shared name, and the place is flagged for the
        // user to check.
        r.fromShare("焼肉 かどや\n駅前で", "") { done = true }; settle()
        assertTrue(done)
        assertEquals("焼肉 かどや", r.draft.sharedName)
        assertTrue(r.draft.checkPlace)
    }
}
