/*
 * Exercises ChatDb's DAO on the test application context. Rows are keyed by uid, and adding an
 * existing uid replaces the row. all(room) lists a room's rows ordered by time as a Flow that
 * emits again after writes. The state column tracks delivery as the assertions read it: 0 unsent,
 * 1 sent, 2 delivered.
 */
package app.beacon.core

import androidx.test.core.app.ApplicationProvider
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatDbTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val db = ChatDb.open(ctx, SecureStore(ctx), Crypto(LazySodiumAndroid(SodiumAndroid())))
    private val dao = db.dao()

    /**
     * Each test opens the database when the class is built and closes it here.
     */
    @After fun close() = db.close()

    /**
     * text defaults to the uid so rows are easy to tell apart; rec names the room.
     */
    private fun msg(uid: String, at: Long, state: Int = 0, mid: String? = null, text: String? = uid, rec: String = "r") =
        ChatMessage(uid, rec, "me", true, text, 35.0, 139.0, at, mid, state, img = "[]")

    @Test fun storesReplacesListsAndPurges() = runBlocking {
        // Rows are inserted out of order, and listing must return them sorted by at.
        dao.add(msg("b", 20)); dao.add(msg("a", 10)); dao.add(msg("x", 5, rec = "other"))
        // The same uid replaces the row instead of adding a second one.
        dao.add(msg("b", 20, text = "edited"))
        val rows = dao.all("r").first()
        assertEquals(listOf("a" to "a", "b" to "edited"), rows.map { it.uid to it.text })
        assertEquals(msg("a", 10), rows[0])
        // Every row with at below 15 goes, in every room: 'a' (10) here and 'x' (5) in 'other'.
        dao.purge(15)
        assertEquals(listOf("b"), dao.all("r").first().map { it.uid })
        assertEquals(emptyList<ChatMessage>(), dao.all("other").first())
    }

    @Test fun flowEmitsAfterWrite() = runBlocking {
        val seen = mutableListOf<Int>()
        val job = launch { dao.all("r").collect { seen += it.size } }
        // Waits for the first, empty emission so the write below produces a second one.
        while (seen.isEmpty()) delay(10)
        dao.add(msg("a", 1))
        withTimeout(5000) { while (seen.last() == 0) delay(10) }
        job.cancel()
        assertEquals(listOf(0, 1), seen)
    }

    @Test fun deliveryStates() = runBlocking {
        dao.add(msg("u", 1)); dao.add(msg("s1", 2)); dao.add(msg("s2", 3)); dao.add(msg("t", 4, 1, "m9", rec = "other"))
        // sent stores the server mid, moves state to 1 and replaces at, so s1's at becomes 7.
        dao.sent("s1", "m1", 7); dao.sent("s2", "m2", 8)
        // Every sent message in r except m2 becomes delivered; the unsent u stays at 0.
        dao.deliveredExcept("r", listOf("m2"))
        assertEquals(listOf(0, 2, 1), dao.all("r").first().map { it.state })
        assertEquals(7L, dao.all("r").first()[1].at)
        // delivered matches by mid in any room, so m9 in 'other' becomes 2.
        dao.delivered(listOf("m2", "m9"))
        assertEquals(listOf(2), dao.all("other").first().map { it.state })
        // Only rows still at state 0 are dropped, which removes u.
        dao.dropUnsent("r")
        assertEquals(listOf("s1", "s2"), dao.all("r").first().map { it.uid })
    }
}
