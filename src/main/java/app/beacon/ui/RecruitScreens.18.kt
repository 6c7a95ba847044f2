package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beacon.FriendsModel
import app.beacon.RecruitModel
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

// Invitation screen: lists the people who can be invited and lets the user
// start a draft for the given user.
@Composable
fun InviteScreen(r: RecruitModel, f: FriendsModel, nav: Nav, userId: String) {
    val colors = Beacon.colors
    // The title falls back from the matching friend's name to the profile's name, then to an empty
    // string.
    val name = f.friends.firstOrNull { it.id == userId }?.displayName ?: f.profile?.displayName ?: ""
    // Keyed on Unit, this refresh runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { r.refresh() }
    Column(Modifier.fillMaxSize().background(colors.surface).systemBarsPadding()) {
        TopBar("${name}を誘う", onBack = { nav.back() })
        // Weight lets the list take only the leftover height, so the error line and button stay
        // pinned below it.
        LazyColumn(Modifier.weight(1f)) {
            val invitable = r.invitable()
            // The header is shown only when there is at least one invitable user.
            if (invitable.isNotEmpty()) item { LabeledSection("ネットワーク内のユーザー") }
            // Ids must be unique, since LazyColumn rejects duplicate keys; keying by id also keeps
            // each row's state attached to its user when the list changes.
            items(invitable, key = { it.id }) { u ->
                val already = r.recruits.any { it.userId == u.id && it.status in setOf(RecruitStatus.draft, RecruitStatus.published) }
                // Rows whose user already has a draft or published recruit get a null click
                // handler, so they cannot be tapped.
                RowRoot(if (already) null else ({
                    r.newDraft(userId); nav.replace(Screen.Create)
                })) {
                    AvatarBadge(u, size = 36.dp)
                    Column(Modifier.weight(1f)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(u.displayName, style = Beacon.typography.sub, color = colors.ink)
                            VBadge(tint = u.verification, size = 10.dp)
                            if (u.roleTag == RoleTag.family) {
                                Text("ファミリー", style = Beacon.typography.chip, color = colors.info)
                                Box(Modifier.size(13.dp).clip(CircleShape).background(colors.info), contentAlignment = Alignment.Center) {
                                    Icon(BeaconIcons.friend, null, tint = Color.White, modifier = Modifier.size(8.dp))
                                }
                            } else if (u.roleTag == RoleTag.viaFriend) {
                                Text("友の友", style = Beacon.typography.chip, color = colors.warn)
                                Box(Modifier.size(13.dp).clip(CircleShape).background(colors.warn), contentAlignment = Alignment.Center) {
                                    Text("2", style = Beacon.typography.chip.copy(fontSize = 8.sp), color = Color.White, fontWeight = FontWeight.Black)
                                }
                            }
                        }
                        Text(u.bio, style = Beacon.typography.caption, color = colors.ink3, maxLines = 1)
                    }
                    // The trailing marker matches whether the row can be tapped.
                    if (already) Text("招待済", style = Beacon.typography.caption, color = colors.ok) else Icon(BeaconIcons.chevron, null, tint = colors.ink3, modifier = Modifier.size(11.dp))
                }
            }
        }
        ErrorLine(r.error)
        Box(Modifier.padding(Space.s6)) {
            PrimaryButton(BeaconIcons.beacon, "${name}だけに募集") {
                r.newDraft(userId); nav.replace(Screen.Create)
            }
        }
    }
}
