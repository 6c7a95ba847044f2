package app.beacon.core

/** The live tally over [messages], per sender: the last vote wins (by
 *  message time), only options that exist count, and one pick on a single-choice
 *  poll. Votes for another poll's uid, or cast after the poll's end, are ignored. */
fun tally(pollUid: String, poll: Poll, messages: List<ChatMessage>): Map<String, List<Int>> {
    // A vote stamped exactly at the poll's end still counts.
    val latest = messages
        .filter { msg -> msg.extra?.vote?.poll == pollUid && msg.at <= poll.ends }
        .sortedBy { msg -> msg.at }
        // later votes overwrite earlier ones from the same sender
        .associate { msg ->
            val picks = msg.extra!!.vote!!.picks.distinct().filter { it in poll.options.indices }
            // Single-choice polls keep only the first pick left after dropping duplicates and
            // out-of-range indices.
            msg.from to (if (poll.multi) picks else picks.take(1))
        }
    return latest.filterValues { it.isNotEmpty() } // withdrawn: counts like never voted
}
