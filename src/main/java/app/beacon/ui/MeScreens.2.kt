package app.beacon.ui

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.beacon.FriendsModel
import app.beacon.ui.theme.Beacon

private const val SUPPORT = "support@mail.example"

@Composable
fun MeSheet(model: FriendsModel, nav: Nav, onDismiss: () -> Unit) {
    val c = Beacon.colors
    // When model.me is null nothing is drawn, and onDismiss is not called.
    val me = model.me ?: return
    val timeDialog = remember { mutableStateOf(false) }
    val mine = model.myState

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = c.surface) {
        MeSheetContent(onDismiss, nav, me, model, mine, c, timeDialog, this)
    }

    // The time picker is shown on top of the sheet while the flag is set.
    if (timeDialog.value) {
        val onDismissDialog: () -> Unit = remember { { timeDialog.value = false } }
        // Keyed on model and mine so the callback is rebuilt whenever either changes, rather than
        // keeping a stale one.
        val onTimePicked: (Long) -> Unit = remember(model, mine) {
            { startsAt ->
                MeSheetTimePicked(model, mine, timeDialog, startsAt)
            }
        }
        TimeDialog(onDismissDialog, onTimePicked)
    }
}

private fun MeSheetGo(onDismiss: () -> Unit, nav: Nav, screen: Screen) {
    // The sheet is dismissed first, then navigation happens.
    onDismiss(); nav.go(screen)
}
