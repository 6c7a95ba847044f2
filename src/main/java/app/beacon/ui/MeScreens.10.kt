package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.beacon.FriendsModel
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

/** 自分の二段階認証 TOTP アプリ設定。 */
@Composable
fun TotpSetupScreen(model: FriendsModel, nav: Nav) {
    // rememberSaveable keeps the typed code across rotation and process recreation.
    var code by rememberSaveable { mutableStateOf("") }
    // Keyed on Unit, the setup loads once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadTotpSetup() }
    Column(
        Modifier
            .fillMaxSize()
            .background(Beacon.colors.surface)
            .systemBarsPadding()
            .imePadding()
    ) {
        TopBar("認証アプリ", onBack = { nav.back() })
        // weight(1f) lets only this part scroll, keeping the button pinned below it and, with
        // imePadding, above the keyboard.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.s6, vertical = Space.s2),
            verticalArrangement = Arrangement.spacedBy(Space.s6)
        ) {
            TotpBody(model.totpSetup, code, { code = it }, model.error)
        }
        Box(Modifier.padding(start = Space.s6, end = Space.s6, bottom = Space.s8)) {
            // The button stays disabled until exactly six characters are entered. nav::back is
            // handed to enableTotp rather than called here, so when to leave the screen is up to
            // the model.
            PrimaryButton(
                BeaconIcons.check, "確認", enabled = code.length == 6, busy = model.busy,
                onClick = { model.enableTotp(code, nav::back) }
            )
        }
    }
}
