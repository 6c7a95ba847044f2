package app.beacon

import app.beacon.core.api.models.Badge

// 形式は beacon:checkin:<eventId>:<code>
internal suspend fun FriendsModel.checkinFlow(text: String, eventId: String, here: Pair<Double, Double>?, done: (Badge) -> Unit) {
    val parts = text.split(":")
    // Exactly four colon-separated parts are required, and the prefix must name this eventId, so a
    // code containing ':' is rejected.
    if (parts.size != 4 || parts.take(3) != listOf("beacon", "checkin", eventId)) {
        setError(errorText("bad_code"))
        return
    }
    val location = here ?: run {
        setError("現在地を取れません")
        return
    }
    val badge = api.checkin(eventId, parts[3], location.first, location.second)
    setBadges(api.myBadges().badges)
    // done fires only if the refreshed badge list contains the returned badge.
    badges.firstOrNull { it.id == badge.id }?.let(done)
}
