package app.beacon.ui

import androidx.compose.runtime.MutableState
import app.beacon.FriendsModel
import app.beacon.core.api.models.AvailabilityValue

// 自分のシート（MeSheet）の状態と「いつまで」の操作。

/** 状態のカードを選ぶ。選ばれているカードをもう一度押すと状態を消す。「いつまで」はそのまま。 */
internal fun sheetPickStatus(active: Boolean, model: FriendsModel, status: AvailabilityValue.Status, value: AvailabilityValue?) {
    if (active) model.setState(null, null) else model.setState(status, value?.until)
}

/** 「いつまで」を選ぶ。状態がまだなければ「ひま」として。 */
internal fun sheetPickUntil(value: AvailabilityValue?, model: FriendsModel, until: Long) {
    model.setState(value?.status ?: AvailabilityValue.Status.FREE, until)
}

internal fun sheetSetFlag(state: MutableState<Boolean>, on: Boolean) {
    state.value = on
}

/** 時刻の選択から戻ったとき: 選択を閉じて、その時刻までにする。 */
internal fun MeSheetTimePicked(model: FriendsModel, mine: AvailabilityValue?, flag: MutableState<Boolean>, startsAt: Long) {
    flag.value = false
    sheetPickUntil(mine, model, startsAt)
}
