package app.beacon.core

import app.beacon.core.api.models.BlockList
import app.beacon.core.api.models.Invite
import app.beacon.core.api.models.Ok
import app.beacon.core.api.models.SignupInvite
import app.beacon.core.api.models.SignupInviteCheck
import app.beacon.core.api.models.SignupInviteList
import app.beacon.core.api.models.SuggestionList
import app.beacon.core.api.models.UserRef
import app.beacon.core.api.models.UserSummary
import app.beacon.core.api.models.Waitlist
import java.net.URLEncoder
import kotlinx.serialization.json.Json

/** Beacon's backend. */
class Api(private val json: Json = AppJson) {

    companion object {
        /**
         * The "dm:" and "gc:" prefixes are stripped once to pick the endpoint. Any other id,
         * including an empty one, goes to recruitments unchanged.
         */
        fun roomPath(id: String): String = when {
            id.startsWith("dm:") -> "/dms/${id.removePrefix("dm:")}"
            id.startsWith("gc:") -> "/group-chats/${id.removePrefix("gc:")}"
            else -> "/recruitments/$id"
        }

        /**
         * Snaps to the nearest multiple of 0.005, with halves rounding up. For example, 1.2337 /
         * 0.005 = 246.74, which rounds to 247 and gives 1.235. The result is a Double, so it can
         * carry float error.
         */
        fun grid(v: Double) = Math.round(v / 0.005) * 0.005
    }

    suspend fun createInvite() = json.decodeFromString<Invite>(raw("POST", "/invites"))

    // ── signup invites ──
    suspend fun signupInvites() =
        json.decodeFromString<SignupInviteList>(raw("GET", "/signup-invites"))

    suspend fun createSignupInvite() =
        json.decodeFromString<SignupInvite>(raw("POST", "/signup-invites"))

    suspend fun deleteSignupInvite(code: String) =
        json.decodeFromString<Ok>(raw("DELETE", "/signup-invites/$code"))

    /**
     * The code is URL-encoded so it stays within one path segment.
     */
    suspend fun checkSignupInvite(code: String) = json.decodeFromString<SignupInviteCheck>(
        raw("GET", "/signup-invites/${URLEncoder.encode(code, "UTF-8")}/check")
    )
    suspend fun waitlist() = json.decodeFromString<Waitlist>(raw("GET", "/me/waitlist"))

    suspend fun invite(token: String) = json.decodeFromString<UserSummary>(raw("GET", "/invites/$token"))

    suspend fun suggestions() = json.decodeFromString<SuggestionList>(raw("GET", "/suggestions"))

    suspend fun blocks() = json.decodeFromString<BlockList>(raw("GET", "/blocks"))
    /**
     * The user id goes in the JSON body, not the path.
     */
    suspend fun block(id: String) =
        json.decodeFromString<Ok>(raw("POST", "/blocks", json.encodeToString(UserRef(id))))

}
