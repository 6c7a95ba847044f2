package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.core.Place
import app.beacon.core.api.models.RecruitmentCreate
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

@Composable
fun CreateScreen(recruit: RecruitModel, friends: FriendsModel, nav: Nav) {
    val c = Beacon.colors
    val draft = recruit.draft
    // Holds "start", "end" or "deadline" for the open date dialog, or null when none is shown.
    // These strings must match the branches in the picker callback.
    var picking by remember { mutableStateOf<String?>(null) }
    var sheet by remember { mutableStateOf(false) }
    // 場所が未設定なら現在地を出発点にしておく
    val here = recruit.here
    // This reruns whenever here changes. It fills the place only while neither a place nor a place
    // URL is set, so a place the user picked or shared is never replaced by the current location.
    LaunchedEffect(here) {
        val now = recruit.here
        if (draft.place == null && draft.placeUrl == null && now != null)
            recruit.draft = recruit.draft.copy(place = Place("現在地", now.first, now.second))
    }

    // imePadding lifts the fixed publish button above the keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.surface)
            .systemBarsPadding()
            .imePadding()
    ) {
        TopBar("新しい募集", onBack = { nav.back() })

        // The weight gives the scrolling form only the leftover height, which keeps the publish
        // column below it on screen.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.s4, vertical = Space.s2),
            verticalArrangement = Arrangement.spacedBy(Space.s4)
        ) {
            // 種類：集まり ／ 移動
            Segmented(
                listOf(BeaconIcons.beacon to "集まり", BeaconIcons.car to "乗ってく？"),
                if (draft.ride) 1 else 0
            ) { recruit.draft = recruit.draft.copy(ride = it == 1) }

            // タイトル
            Field("タイトル", draft.title) { recruit.draft = recruit.draft.copy(title = it.take(40)) }

            // 時間：今すぐ ／ 日時 ／ 時間帯
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                Segmented(
                    listOf(null to "今すぐ", null to "日時", null to "時間帯"),
                    draft.timeMode.ordinal
                ) {
                    // The segment index maps straight onto TimeMode.entries and the selection is
                    // read back from the ordinal, so the three labels must stay in the same order
                    // as the enum. Choosing index 0 clears startsAt.
                    recruit.draft = recruit.draft.copy(
                        timeMode = RecruitmentCreate.TimeMode.entries[it],
                        startsAt = if (it == 0) null else draft.startsAt
                    )
                }
                if (draft.timeMode != RecruitmentCreate.TimeMode.NOW) {
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
                        BoxButton(
                            BeaconIcons.calendar,
                            draft.startsAt?.let { whenText(it) } ?: "開始",
                            Modifier.weight(1f)
                        ) { picking = "start" }
                        if (draft.timeMode == RecruitmentCreate.TimeMode.RANGE) {
                            BoxButton(
                                BeaconIcons.clock,
                                draft.endsAt?.let { timeText(it) } ?: "終了",
                                Modifier.weight(1f)
                            ) { picking = "end" }
                        }
                    }
                }
            }

            // 場所。移動なら 出発地・行き先、集まりなら「場所」1つ。
            val startLabel = draft.sharedName ?: if (draft.ride) "出発" else "場所"
            val startPlace = draft.place
            // false opens the picker for the start place and true for the destination.
            PlaceCard(startLabel, startPlace, BeaconIcons.pin) { nav.go(Screen.PickPlace(false)) }
            if (draft.ride) {
                val endPlace = draft.dest
                PlaceCard("行き先", endPlace, BeaconIcons.flag) { nav.go(Screen.PickPlace(true)) }
            }

            // 人数 ／ 締切
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
                val cap = draft.capacity
                Stepper(cap, Modifier.weight(1f)) {
                    // The stepper value is clamped, so 0 becomes 1 and 21 becomes 20.
                    recruit.draft = recruit.draft.copy(capacity = it.coerceIn(1, 20))
                }
                BoxButton(
                    BeaconIcons.hourglass,
                    draft.deadlineAt?.let { "${timeText(it)}まで" } ?: "締切",
                    Modifier.weight(1f)
                ) { picking = "deadline" }
            }

            // 公開先 → 選択シートへ ／ 友達の友達
            Column {
                ListRow(
                    audienceLabel(
                        draft.visibility,
                        draft.groupIds.size,
                        draft.userIds.size
                    ),
                    56.dp,
                    onClick = { sheet = true },
                    leading = {
                        IconTile(
                            if (draft.visibility == RecruitmentCreate.Visibility.GROUPS) BeaconIcons.group else BeaconIcons.friends
                        )
                    }
                ) { Icon(BeaconIcons.chevron, null, tint = c.inkMuted) }
                val peopleIcon = BeaconIcons.people
                val fofOn = draft.allowFof
                SwitchRow(peopleIcon, "友達の友達", fofOn) {
                    recruit.draft = recruit.draft.copy(allowFof = it)
                }
            }

            ErrorLine(recruit.error)
        }

        // 公開ボタンは常に可視（下部固定）
        Column(
            Modifier.fillMaxWidth().padding(bottom = Space.s6),
            verticalArrangement = Arrangement.spacedBy(Space.s2),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Publishing stays disabled until the draft is ready and while recruit.busy is true.
            val canPublish = draft.ready && !recruit.busy
            BeaconButton(canPublish) { recruit.publish(nav, friends::refresh) }
            Text("公開", color = c.ink, style = MaterialTheme.typography.labelLarge)
        }
    }

    // 日時ピッカー
    picking?.let { which ->
        val isStart = which == "start"
        // Picking a start drops an end time earlier than it, so a range never ends before it
        // begins. A deadline or end choice changes only its own field. Any value of picking other
        // than "start" or "deadline" writes endsAt.
        DateTimeDialog(isStart, onDismiss = { picking = null }) { millis ->
            when (which) {
                "start" -> recruit.draft = recruit.draft.copy(
                    startsAt = millis,
                    endsAt = recruit.draft.endsAt?.takeIf { it >= millis }
                )
                "deadline" -> recruit.draft = recruit.draft.copy(deadlineAt = millis)
                else -> recruit.draft = recruit.draft.copy(endsAt = millis)
            }
            // Clearing picking closes the dialog once the chosen time is stored.
            picking = null
        }
    }

    // 公開先の選択シート
    if (sheet) {
        AudienceSheet(recruit, friends) { sheet = false }
    }
}
