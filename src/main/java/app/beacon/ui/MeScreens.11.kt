package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

// Defined elsewhere in this file and called here:
//   fun AvatarPicker(model: FriendsModel, modifier: Modifier = Modifier)
//   @Composable fun RowScope.topBarActions(model: FriendsModel, me: Me, state: MutableState<String>, nav: Nav)

@Composable
fun OfficialProfileEditScreen(model: FriendsModel, nav: Nav) {
    // With no signed-in profile the screen emits nothing.
    val c = Beacon.colors; val me = model.me ?: return
    // The draft bio survives recomposition and saved-state restore, and it is seeded from me.bio
    // only once, so later changes to me.bio do not reset it.
    val state = rememberSaveable {
        mutableStateOf(me.bio ?: "") }
    Column(Modifier.fillMaxSize().background(c.surface).systemBarsPadding().imePadding()) {
        // topBarActions gets the same draft state that the bio field edits.
        TopBar("プロフィール", onBack = { nav.back() }, icon = BeaconIcons.close) { topBarActions(model, me, state, nav) }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(Space.s4), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            // Banner picker wrapping the avatar picker.
            BannerPicker(model) { AvatarPicker(model) }
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(me.displayName, color = c.ink, style = MaterialTheme.typography.titleLarge)
                Muted("@${me.handle}")
            }

            // Input is cut to its first 40 Kotlin Chars, so a longer paste keeps only the start,
            // and a character outside the Basic Multilingual Plane uses two of the 40.
            Field("ひとこと", bioValue(state), { setBio(state, it.take(40)) })
            ErrorLine(model.error)
        }
    }
}

private fun bioValue(s: MutableState<String>): String = s.value

private fun setBio(s: MutableState<String>, v: String) {
    s.value = v
}
