package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.ui.theme.Beacon

private fun profileEditText2(state: MutableState<String>): String = state.value

private fun profileEditText5(state: MutableState<String>): String = state.value

private fun profileEditText8(state: MutableState<String>): String = state.value

private fun saveProfileFromEdit(model: FriendsModel, name: MutableState<String>, bio: MutableState<String>, mood: MutableState<String>, nav: Nav) {
    // Name and mood are trimmed but bio is passed unchanged. Going back happens in the callback
    // given to saveProfile, not right after the call.
    model.saveProfile(profileEditText2(name).trim(), profileEditText5(bio), profileEditText8(mood).trim()) { nav.back() }
}

@Composable
fun AvatarPicker(model: FriendsModel, modifier: Modifier = Modifier) {
    val c = Beacon.colors
    // With no current user, this draws nothing at all.
    val me = model.me ?: return
    // 写真は正方形に切り抜いてからアバターへ送る。
    val pickPhoto = rememberCropPicker(1f) { bitmap -> model.uploadAvatar { bitmap } }
    Box(
        modifier.size(112.dp).clickable(role = Role.Button, onClickLabel = "写真を変える") { pickPhoto() },
        contentAlignment = Alignment.TopStart,
    ) {
        Avatar(me.displayName, model.avatar(me.id, me.avatarUrl), 112.dp)
        // 右下にカメラのバッジを重ねる。
        Box(
            Modifier.align(Alignment.BottomEnd).size(40.dp).clip(CircleShape).background(c.surface).padding(3.dp)
                .clip(CircleShape).background(c.primary),
            contentAlignment = Alignment.Center,
        ) {
            // The 3dp padding leaves a surface-coloured ring around a 34dp primary circle (40 − 2
            // × 3), which holds the 20dp icon. The icon has no description because the outer box's
            // click label names the action.
            Icon(BeaconIcons.camera, null, Modifier.size(20.dp), tint = c.onPrimary)
        }
    }
}
