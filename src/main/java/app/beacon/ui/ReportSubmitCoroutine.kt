package app.beacon.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.beacon.ChatPhotos
import app.beacon.FriendsModel
import app.beacon.Shared
import app.beacon.core.ChatMessage
import app.beacon.core.api.models.ReportCreate
import app.beacon.core.api.models.ReportedMessage
import java.util.Base64

/**
 * Builds the report draft for a message report and opens the reason screen.
 * The photos of the message at [index] are loaded as JPEG and attached, URL-safe Base64
 * encoded, to the picked message only.
 */
internal suspend fun reportSubmit(
    index: Int, model: FriendsModel, from: String, room: String,
    around: List<ChatMessage>, names: Map<String, String>, nav: Nav,
    history: State<List<ChatMessage>>, context: Context,
    loading: MutableState<Boolean>, picked: MutableState<String?>,
) {
    // Load each photo of the chosen message; photos that yield no bytes are skipped.
    val target = history.value[index]
    // A message without images leaves shared null, and then no evidence entry carries photos.
    val shared = target.images?.mapNotNull { fk ->
        ChatPhotos.jpeg(context, Shared.account(context).api, room, fk)
            ?.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    }
    // Loading ends once the photos are read, before the draft is built.
    loading.value = false
    // Every surrounding message with a server id is evidence; photos go only on the picked one.
    val evidence = around.filter { it.mid != null }.map { msg ->
        ReportedMessage(msg.mid!!, msg.from, msg.body().evidenceText(),
            msg.fk.orEmpty(), msg.at, shared.takeIf { msg.uid == picked.value })
    }
    // The draft starts with reason OTHER and carries only messages that have a server id.
    val pending = ReportCreate(targetId = from, kind = ReportCreate.Kind.MESSAGE,
        reason = ReportCreate.Reason.OTHER, refId = room, messages = evidence)
    // A sender missing from names gets an empty display name.
    model.reportDraft = pending to (names[from] ?: "")
    nav.go(Screen.ReportReason)
}
