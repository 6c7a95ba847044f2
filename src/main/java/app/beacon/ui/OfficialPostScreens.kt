/*
 * Shows an official account's posts as chat bubbles, with a composer for text and one photo on the
 * owner's own screen, or a profile button on anyone else's. OfficialPostsScreen asks
 * OfficialPostModel to open the posts for the id, and FriendsModel to open the profile on
 * another's screen, then draws only posts stored under that same id. PostBubble draws each post,
 * loading its photo through FriendsModel. A long press on one's own post opens a confirm dialog
 * that calls op.delete. Composer holds the draft text and photo and passes them to op.send, which
 * receives a callback that clears both.
 */
package app.beacon.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.OfficialPostModel
import app.beacon.core.api.models.OfficialPost
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Width-to-height ratio of the photo box, so a 320dp-wide box is 240dp tall.
 */
private const val PHOTO_RATIO = 4f / 3f
/**
 * Typed or pasted text is cut to its first 500 characters.
 */
private const val MAX_LENGTH = 500
/**
 * Month and day without leading zeros, then 24-hour time, for example 3/7 9:05.
 */
private val stamp: DateTimeFormatter = DateTimeFormatter.ofPattern("M/d H:mm")

/**
 * 公式アカウントの投稿一覧。自分の画面なら下に投稿欄を出し、
 * 相手の画面ならプロフィールへのボタンを出す。
 */
@Composable
fun OfficialPostsScreen(
    op: OfficialPostModel,
    f: FriendsModel,
    nav: Nav,
    id: String,
    mine: Boolean,
) {
    // Keyed on id, so this runs again when the screen switches accounts but not on every
    // recomposition; open is told whether this is another account's screen.
    LaunchedEffect(id) {
        op.open(id, !mine)
        if (!mine) f.openProfile(id)
    }
    // posts pairs an account id with its list, and the list is used only if it belongs to this id,
    // so an earlier account's posts never show while the new ones load; otherwise the list is
    // empty.
    val posts = op.posts?.takeIf { it.first == id }?.second ?: emptyList()
    // Stays empty until the loaded profile matches this id.
    val title = if (mine) "メッセージ"
    else f.profile?.takeIf { it.id == id }?.displayName.orEmpty()
    // 自分が書いたものは、長押しで取り消せる。
    var deleting by remember { mutableStateOf<OfficialPost?>(null) }
    val locked = Beacon.colors
    Column(
        Modifier
            .fillMaxSize()
            .background(locked.surface)
            .systemBarsPadding()
            .imePadding(),
    ) {
        TopBar(
            title = title,
            onBack = nav::back,
            trailing = {
                if (!mine) {
                    IconButton48(BeaconIcons.info, "プロフィール") {
                        nav.go(Screen.Profile(id))
                    }
                }
            },
        )
        // With reverseLayout the first element of posts sits at the bottom next to the composer,
        // and the list opens at that end.
        LazyColumn(
            modifier = Modifier.weight(1f),
            reverseLayout = true,
            contentPadding = PaddingValues(horizontal = Space.s4, vertical = Space.s2),
            verticalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            // Items are keyed by post id, which must be unique because LazyColumn rejects
            // duplicate keys; only the owner's bubbles get a long-press handler.
            items(posts, key = { it.id }) { p ->
                PostBubble(f, p, if (mine) ({ deleting = p }) else null)
            }
        }
        if (mine) {
            ErrorLine(op.error)
            Composer(op, id)
        } else {
            Box(Modifier.navigationBarsPadding())
        }
    }
    // The dialog is shown while a post is marked for deletion, and any dismissal clears the mark.
    deleting?.let { p ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("この投稿を消しますか", style = MaterialTheme.typography.titleLarge) },
            confirmButton = {
                TextButton(
                    {
                        // Clearing the mark before op.delete closes the dialog at once, without
                        // waiting for the delete.
                        deleting = null
                        op.delete(id, p.id)
                    },
                ) {
                    Text("消す", color = locked.danger)
                }
            },
            dismissButton = { TextButton({ deleting = null }) { Text("やめる") } },
        )
    }
}

/** 投稿一件を吹き出しで表示し、下に投稿時刻を添える。 */
@Composable
fun PostBubble(f: FriendsModel, p: OfficialPost, onLongClick: (() -> Unit)?) {
    val locked = Beacon.colors
    Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
        // Bubbles are capped at 320dp wide.
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .clip(MaterialTheme.shapes.large)
                .background(locked.surfaceContainer)
                // 自分の投稿だけ長押しで消せる。
                .then(
                    if (onLongClick != null) Modifier.combinedClickable(
                        onClick = {},
                        onLongClick = onLongClick,
                    )
                    else Modifier,
                ),
        ) {
            // The photo box keeps its fixed ratio while postImage still returns null, so the
            // bubble already has its final size.
            if (p.image) {
                val bmp = f.postImage(p.id)
                Box(Modifier.fillMaxWidth().aspectRatio(PHOTO_RATIO)) {
                    bmp?.let {
                        Image(
                            bitmap = it,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
            // Photo-only posts have an empty body and get no text block.
            if (p.body.isNotEmpty())
                Text(
                    text = p.body,
                    color = locked.ink,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(horizontal = Space.s4, vertical = 12.dp),
                )
        }
        // createdAt is read as epoch seconds and shown in the device's time zone.
        Text(
            stamp.format(Instant.ofEpochSecond(p.createdAt).atZone(ZoneId.systemDefault())),
            color = locked.inkMuted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** 投稿欄。写真は1枚だけ持ち、選び直すと置き換える。選択を取り消したときは前の写真を残す。 */
@Composable
private fun Composer(op: OfficialPostModel, id: String) {
    val locked = Beacon.colors
    // The draft text survives configuration changes through rememberSaveable, but the picked photo
    // uses plain remember and does not.
    var body by rememberSaveable { mutableStateOf("") }
    var picked by remember { mutableStateOf<Uri?>(null) }
    // The picker gives null when the user cancels, and the previous photo is then kept.
    val picker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri -> picked = uri ?: picked }
    Column(Modifier.padding(start = Space.s4, end = Space.s4, bottom = Space.s3)) {
        picked?.let {
            Row(
                Modifier.padding(bottom = Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Muted("写真 1枚")
                IconButton48(BeaconIcons.close, "写真を外す") { picked = null }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoundButton(BeaconIcons.photo, "写真", 1) {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            // Every edit passes through the MAX_LENGTH cut before it is stored.
            ChatInput(
                body,
                { body = it.take(MAX_LENGTH) },
                modifier = Modifier.weight(1f),
            )
            RoundButton(BeaconIcons.send, "送信", 0) {
                // Sends only when there is non-blank text or a photo and no send is in progress; "
                // " with no photo does nothing, and the body is sent untrimmed.
                if ((body.isNotBlank() || picked != null) && !op.busy) {
                    // The draft and photo are cleared only when op.send calls back.
                    op.send(id, body, picked) {
                        body = ""
                        picked = null
                    }
                }
            }
        }
    }
}
