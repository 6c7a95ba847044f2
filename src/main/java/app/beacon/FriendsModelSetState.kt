package app.beacon

import app.beacon.core.api.models.AvailabilityValue

/**
 * Sets your availability. A non-null [status] with an optional expiry
 * ([until]); a null [status] clears it.
 */
internal suspend fun FriendsModel.setState(status: AvailabilityValue.Status?, until: Long?) {
    // Expiry is dropped when clearing, so a null status never keeps one.
    val av = AvailabilityValue(status, if (status == null) null else until)
    api.putAvailability(av); myState = if (status != null) av else null
}
