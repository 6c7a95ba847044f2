package app.beacon

import android.net.Uri

// フラグメントに32バイトの鍵があれば、招待相手の鍵として検証する。
internal suspend fun FriendsModel.openInvite(uri: Uri, open: (String) -> Unit) {
    val parts = uri.pathSegments
    // The invite id is the second path segment; without it, nothing happens.
    val invite = parts.getOrNull(1) ?: return
    val peer = api.invite(invite)
    // A fragment that fails to decode or is not 32 bytes is ignored, and open still runs.
    uri.fragment?.let { tail ->
        runCatching { FriendsModel.unb64(tail) }.getOrNull()?.takeIf { it.size == 32 }?.let { account.verify(peer.id, it) }
    }
    open(peer.id)
}
