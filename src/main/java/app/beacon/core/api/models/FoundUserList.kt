package app.beacon.core.api.models

import kotlinx.serialization.Serializable

/** A list of [FoundUser] entries. */
@Serializable
public data class FoundUserList(
    val users: List<FoundUser>,
)
