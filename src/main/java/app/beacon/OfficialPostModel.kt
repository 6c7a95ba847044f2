package app.beacon

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.beacon.core.Account
import app.beacon.core.Api
import app.beacon.core.api.models.OfficialPost
import app.beacon.core.api.models.OfficialPostRoom
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the official posts: holds the loaded rooms, the open room's posts,
 * and the author's actions.
 *
 * The state uses Compose's [mutableStateOf]: the screens read
 * [rooms]/[posts]/[busy]/[error] and call the action functions.
 */
class OfficialPostModel(
    private val account: Account,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    /**
     * Read through account on every access, never cached here.
     */
    private val api: Api get() = account.api

    /** The rooms this account has published under. */
    var rooms by mutableStateOf<List<OfficialPostRoom>>(emptyList())
        private set

    /** The open room's posts, keyed by the room id they were loaded for. */
    var posts by mutableStateOf<Pair<String, List<OfficialPost>>?>(null)
        private set

    /** A send/delete is in flight: further actions are ignored until it settles. */
    var busy by mutableStateOf(false)
        private set

    /** The last failure (sending, deleting). */
    var error by mutableStateOf<String?>(null)

    /** Re-fetches [rooms]. A failure is silent: the list simply stays as-is. */
    fun load(): Job = scope.launch {
        runCatching { rooms = api.officialPostRooms().rooms }
    }

    /**
     * Opens [id]'s room and loads its posts. For followers ([follower] = true)
     * it marks the room's posts as read afterwards, even when loading failed.
     * Keeps [posts] as-is while the fetch happens.
     */
    fun open(id: String, follower: Boolean): Job = scope.launch {
        // On failure, posts keeps whatever it held, possibly another room's list, which the paired
        // id lets the screen detect.
        runCatching { posts = id to api.officialPosts(id).posts }
        // Runs after the load above settles, whatever its outcome.
        if (follower) runCatching { api.readOfficialPosts(id) }
    }

    /**
     * Sends a post (photo optional) into [id]'s room, then re-fetches the
     * list and runs [done] so the caller can reset its draft. The photo is
     * shrunk and sent as base64 JPEG, prepared on the IO dispatcher.
     * No-op while a send is in flight.
     */
    fun send(id: String, text: String, photo: Uri?, done: () -> Unit) = act("\u9001\u308c\u307e\u305b\u3093\u3067\u3057\u305f") {
        val image = photo?.let {
            withContext(Dispatchers.IO) {
                Base64.getEncoder().encodeToString(ChatPhotos.jpeg(ChatPhotos.shrink(context, it)))
            }
        }
        api.createOfficialPost(text.trim(), image)
        // done runs only if the create and this re-fetch both succeed; a failed re-fetch reports
        // the failure even though the post was created.
        posts = id to api.officialPosts(id).posts
        done()
    }

    /** Deletes [postId] from [id]'s room and re-fetches the list. */
    fun delete(id: String, postId: String) = act("\u6d88\u305b\u307e\u305b\u3093\u3067\u3057\u305f") {
        api.deleteOfficialPost(postId)
        posts = id to api.officialPosts(id).posts
    }

    /**
     * Runs a send/delete step, ignoring a tap while one is already in flight
     * and surfacing [failure] via [error] on any exception. Clears [error] up
     * front and [busy] once settled.
     */
    private fun act(failure: String, block: suspend () -> Unit) {
        // The check and the flag both happen on the caller's thread before launching, so a second
        // tap arriving before the coroutine starts is already rejected.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            // Any exception is caught here, so busy is always cleared below; an uncaught throw
            // would leave busy true and block every later action.
            runCatching { block() }.onFailure { error = failure }
            busy = false
        }
    }
}
