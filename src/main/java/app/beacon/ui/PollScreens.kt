/*
 * Draws the poll UI for a chat: a rounded chip, a card that shows a poll carried by a chat
 * message, and a bottom sheet that builds a new Poll. The card recounts votes from the chat
 * history with tally(), which yields each voter's chosen option indices. From that map it derives
 * the user's own choices and the per-option counts, and it sends a changed selection through
 * LiveRoom.vote. Deadlines are whole epoch seconds: the sheet sets Poll.ends from epoch() plus a
 * POLL_SPANS length, and the card compares epoch() against it and formats the gap with
 * remaining().
 */
package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.beacon.LiveRoom
import app.beacon.core.ChatMessage
import app.beacon.core.Poll
import app.beacon.core.tally
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import kotlinx.coroutines.delay

/// 投票の作成 sheet と、チャット内の投票カード (集計・ライブ更新・複数選択) を描く。
/// 集計は history から tally() で求める。

/// アイコン (任意) とラベルを並べた丸いチップ。
@Composable
fun QuickChip(icon: ImageVector?, label: String, onClick: () -> Unit) {
    val c = Beacon.colors
    Row(
        Modifier.height(40.dp).clip(CircleShape)
            .border(1.dp, c.outlineStrong, CircleShape).background(c.surface)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Space.S4),
        horizontalArrangement = Arrangement.spacedBy(Space.S2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so the label text alone names the chip for
        // accessibility.
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = c.ink)
        Text(label, color = c.ink, style = MaterialTheme.typography.labelLarge)
    }
}

/// チャットに届いた投票のカード。選択肢ごとの票数と残り時間を出し、期限内なら投票できる。
@Composable
fun PollCard(
    m: ChatMessage, poll: Poll, history: List<ChatMessage>,
    me: String?, room: LiveRoom?, max: Dp, modifier: Modifier, onReport: (() -> Unit)?,
) {
    val c = Beacon.colors
    // history から集計し、そこから自分の選択を引く。
    val tallies = remember(history) { tally(m.uid, poll, history) }
    // tallies maps a voter id to that voter's option indices; with no signed-in user or no vote
    // yet, the user's selection is empty.
    val mine = me?.let { tallies[it] } ?: emptyList()
    // 各投票者の選択を選択肢ごとに数える
    val counts = tallies.values.flatten().groupingBy { it }.eachCount()

    // 期限はこの端末の clock で判定し、締め切りまで 1 分ごとに更新する。
    val now by produceState(epoch()) { while (value < poll.ends) { delay(60_000); value = epoch() } }
    // The clock loop stops once a tick reaches poll.ends, so voting can stay open up to a minute
    // past the deadline: with ends 90 seconds away, ticks fall at 60 and 120 seconds and the card
    // closes only at the second. Without a room the card is read-only whatever the time.
    val open = now < poll.ends && room != null

    // Own messages align to the end edge, others to the start.
    Column(modifier.fillMaxWidth(), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
        // onReport があれば長押しで呼ぶ。
        Column(
            Modifier.widthIn(max = max).fillMaxWidth()
                .clip(MaterialTheme.shapes.large).background(c.surfaceContainer)
                .then(if (onReport != null) Modifier.combinedClickable(onClick = {}, onLongClick = onReport) else Modifier)
                .padding(Space.S4),
            verticalArrangement = Arrangement.spacedBy(Space.S2),
        ) {
            Text(poll.title, color = c.ink, style = MaterialTheme.typography.titleMedium)
            poll.options.forEachIndexed { i, opt ->
                val served = counts[i] ?: 0
                // 行全体を押せるようにする。
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(MaterialTheme.shapes.small)
                        .clickable(enabled = open, role = Role.Button) {
                            // With mine = [0, 2] in a multi poll, tapping 1 gives [0, 1, 2] and
                            // tapping 2 gives [0]. In a single poll with mine = [0], tapping 1
                            // gives [1] and tapping 0 gives an empty list. The row is enabled only
                            // while open, which also means room is non-null here.
                            val next = when {
                                i in mine -> mine - i            // 選択済みなら外す
                                poll.multi -> (mine + i).sorted()
                                else -> listOf(i)                // 単一は押し替え
                            }
                            room?.vote(m.uid, next)
                        },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CheckMark(i in mine)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.S1)) {
                        Text(opt, color = c.ink, style = MaterialTheme.typography.bodyLarge)
                        // 棒の長さは投票者数に対する割合。
                        Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(c.outline)) {
                            // The fraction is over voters, not votes, so in a multi poll the bars
                            // can add up to more than full width. With 3 voters and 2 of them
                            // picking this option, the bar fills 2/3. served > 0 implies at least
                            // one voter, so the division never hits zero.
                            if (served > 0) Box(
                                Modifier.fillMaxWidth(served.toFloat() / tallies.size)
                                    .fillMaxHeight().clip(CircleShape).background(c.primary)
                            )
                        }
                    }
                    Text("$served", color = c.inkMuted, style = MaterialTheme.typography.labelLarge)
                }
            }
            // 期限は残り時間で件数の横に
            Text(
                listOfNotNull(
                    "${tallies.size}人",
                    if (poll.multi) "複数選択" else null,
                    remaining(poll.ends - now),
                ).joinToString(" ・ "),
                color = c.inkMuted, style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/// 投票の期限を指定時刻ではなく残時間で返す。
private const val MINUTE = 60L
private const val HOUR = 3_600L
private const val DAY = 86_400L
/**
 * Seconds, the same unit as Poll.ends.
 */
private fun epoch(): Long = System.currentTimeMillis() / 1000
/**
 * Each unit truncates: 90_000 seconds shows 1 day, 5_400 shows 1 hour, and anything under a minute
 * still shows 1 minute rather than 0 until the deadline passes.
 */
private fun remaining(secs: Long): String = when {
    secs <= 0 -> "締め切り"
    secs >= DAY -> "あと${secs / DAY}日"
    secs >= HOUR -> "あと${secs / HOUR}時間"
    else -> "あと${(secs / MINUTE).coerceAtLeast(1)}分"
}

/// 作成時に選べる期限の選択肢 (ラベルと秒数)。
private val POLL_SPANS = listOf(
    "1時間" to HOUR, "4時間" to 4 * HOUR, "1日" to DAY, "3日" to 3 * DAY, "1週間" to 7 * DAY,
)

/// 投票の作成 sheet。題名・項目・期限・複数選択を入力して Poll を作る。
@Composable
fun PollSheet(onCreate: (Poll) -> Unit, onDismiss: () -> Unit) {
    val c = Beacon.colors
    var title by remember { mutableStateOf("") }
    // The sheet starts with two empty option fields, the minimum a poll needs.
    val options = remember { mutableStateListOf("", "") }
    var span by remember { mutableIntStateOf(2) }    // POLL_SPANS の添字 (既定 1日)
    var multi by remember { mutableStateOf(false) }
    // Options are trimmed and blank fields dropped, so empty fields never become options. The
    // create button needs at least two remaining options and a non-blank title.
    val filled = options.map { it.trim() }.filter { it.isNotEmpty() }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.surface,
    ) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = Space.S6).padding(bottom = Space.S6).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(Space.S4)) {
            Title("投票")
            // Input past TITLE_MAX characters is cut off as it is typed rather than rejected.
            Field("題名", title, { title = it.take(TITLE_MAX) })
            options.forEachIndexed { i, opt ->
                Field("項目${i + 1}", opt, { options[i] = it.take(OPTION_MAX) }) {
                    // Removal is offered only while more than two fields exist, so the field count
                    // never drops below two.
                    if (options.size > 2) IconButton48(BeaconIcons.close, "項目を外す", onClick = { options.removeAt(i) })
                }
            }
            // Adding stops at ten fields.
            if (options.size < 10) QuickChip(BeaconIcons.plus, "項目を追加") { options.add("") }
            Segmented(POLL_SPANS.map { null to it.first }, span) { span = it }
            SwitchRow(BeaconIcons.check, "複数選択", multi) { multi = it }
            // The end time is fixed when the button is tapped: with the default span index 2, ends
            // is epoch() + 86_400. onDismiss runs after onCreate, so the sheet closes once the
            // poll is handed off.
            PrimaryButton(BeaconIcons.poll, "作る", enabled = title.isNotBlank() && filled.size >= 2,
                onClick = { onCreate(Poll(title.trim(), filled, multi, epoch() + POLL_SPANS[span].second)); onDismiss() })
        }
    }
}

/// 題名と項目の文字数上限。
private const val TITLE_MAX = 60
private const val OPTION_MAX = 40
