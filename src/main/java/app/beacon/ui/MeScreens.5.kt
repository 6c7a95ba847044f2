package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

// Draws the profile editing screen: the editable name, handle and bio fields, the top bar
// with its save button, and the rows that link to badges and the car.
@Composable
fun ProfileEditScreen(model: FriendsModel, nav: Nav) {
    val c = Beacon.colors
    // Without a loaded profile the screen draws nothing.
    val me = model.me ?: return
    // rememberSaveable seeds the fields from the profile once and then keeps the user's edits
    // across recomposition and configuration changes.
    var name by rememberSaveable { mutableStateOf(me.displayName) }
    var handle by rememberSaveable { mutableStateOf(me.handle) }
    // A missing bio is edited as an empty string.
    var bio by rememberSaveable { mutableStateOf(me.bio ?: "") }
    // Keyed on Unit, so car and badges load once each time the screen enters composition.
    LaunchedEffect(Unit) { model.loadCar(); model.loadBadges() }
    // The handle must be 3 to 20 ASCII letters, digits or underscores, so "ab" or "a-b" keeps Save
    // disabled while "a_b1" enables it.
    val canSave = name.isNotBlank() && handle.matches(Regex("^[A-Za-z0-9_]{3,20}$"))
    Column(
        Modifier.fillMaxSize().background(c.surface).systemBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar("プロフィール", { nav.back() }, BeaconIcons.close,
            trailing = {
                SaveButton(enabled = canSave && !model.busy) {
                    model.saveProfile(
                        name,
                        handle,
                        bio,
                        {
                            nav.back()
                        },
                    )
                }
            },
        )
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(Space.s4),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            BannerPicker(model) { AvatarPicker(model) }
            Field(
                "表示名",
                name,
                {
                    name = it.take(32)
                },
            )
            Field(
                "@ID",
                handle,
                {
                    // The 20-character cut matches the regex's upper bound, so length alone never
                    // makes the handle invalid; only too short or a disallowed character does.
                    handle = it.take(20)
                },
            )
            Field("ひとこと", bio, { bio = it.take(40) })

            ListRow(
                "称号",
                64.dp,
                onClick = {
                    nav.go(Screen.Badges)
                },
                leading = { Icon(BeaconIcons.star, null, Modifier.size(18.dp), c.ride) },
            ) {
                // Only badges with a positive shownOrder count as shown; a null order counts as 0
                // and is excluded.
                val shownCount = model.badges.count { (it.shownOrder ?: 0) > 0 }
                Muted("$shownCount / 3")
                Icon(BeaconIcons.chevron, null, Modifier.size(20.dp), c.inkMuted)
            }
            ListRow(
                "車",
                64.dp,
                onClick = {
                    nav.go(Screen.CarEdit)
                },
                leading = { Icon(BeaconIcons.car, null, Modifier.size(18.dp), c.inkMuted) },
            ) {
                model.car?.let {
                    Muted(it.model)
                }
                Icon(BeaconIcons.chevron, null, Modifier.size(20.dp), c.inkMuted)
            }
            ErrorLine(model.error)
        }
    }
}
