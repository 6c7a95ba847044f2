/*
 * Checks pure chat helpers with no server. tally counts poll votes carried as JSON in message
 * data. Api.roomPath and Api.grid map room ids to API paths and coordinates to grid values.
 */
package app.beacon.core

import org.junit.Assert.assertEquals
import org.junit.Test

class ChatTest {
    /**
     * The uid is built from sender and time, so each vote row is distinct. The poll id and picks
     * sit in the data JSON.
     */
    private fun vote(from: String, at: Long, poll: String, vararg picks: Int) = ChatMessage(
        "v$from$at", "r", from, false, null, null, null, at, null, 2,
        data = """{"vote":{"poll":"$poll","picks":[${picks.joinToString(",")}]}}""",
    )

    @Test fun tallyKeepsEachSendersLastValidVote() {
        val poll = Poll("どこ?", listOf("A", "B", "C"), multi = false, ends = 100)
        val msgs = listOf(
            vote("x", 10, "p", 0), vote("x", 20, "p", 2, 1),  // last vote wins, one pick
            vote("y", 30, "p", 7),                             // no such option: withdrawn
            vote("z", 40, "other", 1),                         // another poll
            vote("w", 100, "p", 1), vote("w", 101, "p", 0),    // after the end: ignored
        )
        // x's later vote replaces the first, and single choice keeps only its first pick, 2. y's
        // invalid pick drops y. z voted in another poll. w's vote at 100 counts while the one at
        // 101 does not, so the end time itself is still open.
        assertEquals(mapOf("x" to listOf(2), "w" to listOf(1)), tally("p", poll, msgs))
        // With multi set, both picks stay in the order they were sent.
        assertEquals(listOf(2, 1), tally("p", poll.copy(multi = true), msgs)["x"])
    }

    @Test fun roomPathAndGrid() {
        // The dm: and gc: prefixes choose the room kind; any other id is taken as a recruitment.
        assertEquals("/dms/42", Api.roomPath("dm:42"))
        assertEquals("/group-chats/7", Api.roomPath("gc:7"))
        assertEquals("/recruitments/r1", Api.roomPath("r1"))
        assertEquals(0.015, Api.grid(0.0126), 1e-9)
        assertEquals(35.68, Api.grid(35.6812), 1e-9)
    }
}
