/*
 * Screens for reporting content. A report starts either from a chat, where ReportMessagesScreen
 * lets the user pick one of the other side's messages and submits it with nearby messages, or from
 * a recruitment, where ReportPostScreen stores a ReportCreate draft and the host's name in
 * f.reportDraft. ReportReasonScreen reads that draft, adds a reason from REASONS and an optional
 * note, and sends it with f.report. It then moves to ReportDoneScreen, which can also block the
 * reported user. ReportResultScreen shows the outcome notice.
 */
package app.beacon.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.Shared
import app.beacon.core.ChatMessage
import app.beacon.core.api.models.ReportCreate
import app.beacon.core.api.models.ReportedRecruitment
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import kotlinx.coroutines.launch

/* 通報: メッセージか募集を選び、理由を付けて送る。 */

private val REASONS = listOf(
    ReportCreate.Reason.SPAM to "スパム・宣伝",
    ReportCreate.Reason.HARASSMENT to "嫌がらせ",
    ReportCreate.Reason.THREAT to "脅し・暴力",
    ReportCreate.Reason.IMPERSONATION to "なりすまし",
    ReportCreate.Reason.INAPPROPRIATE to "不適切な内容",
    ReportCreate.Reason.DANGER to "危険な行為",
    ReportCreate.Reason.OTHER to "その他",
)

/** 通報するメッセージを選ぶ。前後の人のメッセージが証拠として付く。 */
@Composable
fun ReportMessagesScreen(f: FriendsModel, nav: Nav, room: String, uid: String, names: Map<String, String>) {
    val colors = Beacon.colors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The history flow is remembered per room and collected with an empty list until the first
    // emission.
    val history = remember(room) { Shared.chat(ctx).dao().all(room) }.collectAsState(emptyList())
    // picked starts at the uid argument, so that message is preselected when it appears in theirs.
    val picked = remember { mutableStateOf<String?>(uid) }
    val loading = remember { mutableStateOf(false) }
    // 選べるのは人のメッセージだけ。票は吹き出しにならないので出さない。
    val theirs = history.value.filter { !it.mine && it.extra?.vote == null }
    Column(Modifier.fillMaxSize().background(colors.surface).systemBarsPadding()) {
        TopBar("メッセージを通報", nav::back)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(Space.s4), verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            val item = ReportMessageItem(theirs, picked, theirs, names, colors)
            items(theirs.size, ReportMessagesItemKey({ _, m -> (m as ChatMessage).uid }, theirs), ReportMessagesContentType(theirs)) {
                item(this, it)
            }
        }
        Box(Modifier.padding(Space.s4)) {
            // Enabled only when the picked uid is among the selectable messages.
            PrimaryButton(BeaconIcons.next, "次へ", enabled = theirs.any { it.uid == picked.value }, busy = loading.value) {
                // i indexes the full history and is used to find the sender; j indexes the
                // filtered list and is used to cut out the evidence.
                val i = history.value.indexOfFirst { it.uid == picked.value }
                val j = theirs.indexOfFirst { it.uid == picked.value }
                loading.value = true
                // 選んだものの前後 10 件ずつを証拠にする。
                val around = theirs.subList((j - 10).coerceAtLeast(0), (j + 11).coerceAtMost(theirs.size))
                // Submission runs in the screen's coroutine scope with loading already set, so the
                // button shows as busy meanwhile.
                scope.launch { reportSubmit(i, f, history.value[i].from, room, around, names, nav, history, ctx, loading, picked) }
            }
        }
    }
}

/** 募集を通報する。内容を確かめて理由へ。 */
@Composable
fun ReportPostScreen(r: RecruitModel, f: FriendsModel, nav: Nav, recId: String) {
    val colors = Beacon.colors
    val rec = r.detail?.takeIf { it.id == recId }
    // Without a detail for this id, or without a payload, the screen shows a page with
    // reportScreenEmptyA as its content.
    val p = rec?.let { r.payload(it) } ?: return Page(nav::back, content = reportScreenEmptyA)
    Page(nav::back, step = 1, steps = 2, accent = colors.danger, bottom = {
        PrimaryButton(BeaconIcons.next, "次へ") {
            // The reason is a placeholder, since the user's choice is passed separately to
            // f.report on the next screen; the name in the pair is the host's display name.
            f.reportDraft = ReportCreate(
                ReportCreate.Kind.RECRUITMENT, recId, ReportCreate.Reason.OTHER,
                recruitment = ReportedRecruitment(p.title, p.note, p.place.name),
            ) to rec.host.displayName
            nav.go(Screen.ReportReason)
        }
    }) {
        Title("この募集を通報")
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.surfaceContainer).padding(Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s1),
        ) {
            Muted("${rec.host.displayName}さんの募集")
            Text(p.title, color = colors.ink, style = MaterialTheme.typography.titleMedium)
            p.note?.let { Text(it, color = colors.ink, style = MaterialTheme.typography.bodyLarge) }
            Muted(p.place.name)
        }
    }
}

/** 理由を選んで送る。 */
@Composable
fun ReportReasonScreen(f: FriendsModel, r: RecruitModel, nav: Nav) {
    val colors = Beacon.colors
    // Without a draft, the screen shows a page with reportScreenEmptyB instead.
    val (draft, name) = f.reportDraft ?: return Page(nav::back, content = reportScreenEmptyB)
    var reason by remember { mutableStateOf<ReportCreate.Reason?>(null) }
    var note by rememberSaveable { mutableStateOf("") }
    // 募集の通報では主催者が相手。
    val user = if (draft.kind == ReportCreate.Kind.RECRUITMENT) r.detail?.host?.id.orEmpty() else draft.targetId
    Page(nav::back, step = 2, steps = 2, accent = colors.danger, bottom = {
        PrimaryButton(BeaconIcons.flag, "通報する", reason != null, f.busy, colors.danger, colors.onDanger) {
            // The note is trimmed and sent as null when empty; the done screen gets the user id
            // and the draft's name.
            f.report(reason ?: return@PrimaryButton, note.trim().ifEmpty { null }) { nav.go(Screen.ReportDone(user, name)) }
        }
    }) {
        Title("通報の理由")
        Column {
            REASONS.forEach { (value, label) ->
                Row(
                    Modifier.fillMaxWidth().height(56.dp).selectable(reason == value, role = Role.RadioButton) { reason = value },
                    horizontalArrangement = Arrangement.spacedBy(Space.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CheckMark(reason == value)
                    Text(label, color = colors.ink, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        // The optional note is capped at 200 characters.
        Field("補足（任意）", note, { note = it.take(200) }, ascii = false)
        ErrorLine(f.error)
    }
}

/** 送った後。閉じると通報の画面をまとめて外す。 */
@Composable
fun ReportDoneScreen(f: FriendsModel, nav: Nav, userId: String, name: String) {
    val colors = Beacon.colors
    // One remembered close action serves the back gesture, the close button and the block link.
    val close = remember(nav) { ReportDoneCloseAction(nav) }
    BackHandler(onBack = close)
    NoticePage(
        BeaconIcons.check, colors.successContainer, colors.onSuccessContainer, "通報しました",
        "内容を確認して、必要なら対応します。結果は通知でお知らせします。",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            PrimaryButton(BeaconIcons.check, "閉じる", onClick = close)
            // Blocking then closes, so the user leaves the report screens either way.
            if (userId.isNotEmpty()) TextLink("${name}さんをブロック") { f.block(userId); close() }
        }
    }
}

/** 通報の結果のお知らせ。 */
@Composable
fun ReportResultScreen(nav: Nav, done: Boolean, what: String, at: Long) {
    val colors = Beacon.colors
    // done picks the icon, the title and the second sentence; the first sentence says when the
    // report was made and what was reported.
    NoticePage(
        if (done) BeaconIcons.shield else BeaconIcons.info, colors.primaryContainer, colors.onPrimaryContainer,
        if (done) "対応しました" else "確認しました",
        "${relative(at)}に通報した${what}について、" +
            if (done) "規約への違反が確かめられたため対応しました。" else "規約への違反は確かめられませんでした。",
    ) { PrimaryButton(BeaconIcons.check, "閉じる", onClick = { nav.back() }) }
}
