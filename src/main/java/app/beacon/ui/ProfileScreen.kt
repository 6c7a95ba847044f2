/*
 * Shows the profile of a person or an official account. A blocked id short-circuits to an unblock
 * panel built from the block list. Otherwise the screen waits for f.profile to match the id, then
 * picks actions from the official flag and the relation: follow for officials, edit for oneself,
 * DM and invite for friends, answer or withdraw for pending requests, and a friend request
 * otherwise. Below come mutual friends and, except on one's own profile, safety, mute, unfriend,
 * report and block entries, with unfriend and block confirmed through a dialog driven by ask.
 */
package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import app.beacon.DmModel
import app.beacon.FriendsModel
import app.beacon.core.api.models.Profile.Relation
import app.beacon.core.api.models.ReportCreate
import app.beacon.ui.ComposableSingletonsFriendScreens.followingMark
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

/** 人または公式アカウントのプロフィール。間柄に応じた操作と、ミュート・ブロック・通報。 */
@Composable
fun ProfileScreen(f: FriendsModel, dm: DmModel, nav: Nav, id: String) {
    val c = Beacon.colors
    // Looked up by id in the loaded block list; a non-null result switches the whole screen to the
    // unblock panel.
    val blocked = f.blocks.blocks.firstOrNull { it.id == id }
    // Names the pending confirmation: null for none, or "block" or "unfriend", which the when at
    // the end matches.
    var ask by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(id) { f.loadBlocks() }
    // A blocked person's profile can't be read; it is read again once unblocked.
    LaunchedEffect(id, blocked == null) { if (blocked == null) f.openProfile(id) }
    Column(Modifier.fillMaxSize().background(c.surface).systemBarsPadding()) {
        TopBar("", nav::back)
        // takeIf drops a profile left over from another id, so nothing shows until the matching
        // one loads.
        val p = f.profile?.takeIf { it.id == id }
        if (blocked != null) {
            Column(Modifier.fillMaxWidth().padding(Space.S6), Arrangement.spacedBy(Space.S4), Alignment.CenterHorizontally) {
                Avatar(blocked.displayName, null, 112.dp)
                Title(blocked.displayName)
                Muted("ブロックしています")
                PrimaryButton(BeaconIcons.block, "ブロックを解除", busy = f.busy) { f.unblock(id) }
                ErrorLine(f.error)
            }
            return@Column
        }
        if (p == null) return@Column
        // A null official flag counts as not official.
        val official = p.official == true
        val friend = p.relation == Relation.FRIEND
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth().padding(horizontal = Space.S4), Arrangement.spacedBy(Space.S3), Alignment.CenterHorizontally) {
                // Only one's own profile gets the editable banner and avatar pickers; other
                // profiles get a read-only banner, whose image lambda exists only when p.banner is
                // set.
                if (p.relation == Relation.SELF) BannerPicker(f) { AvatarPicker(f) }
                else BannerHeader(p.banner?.let { v -> { BannerImage(f.banner(p.id, v)) } }) { Avatar(p.displayName, f.avatar(p.id, p.avatar), 112.dp, p.availability) }
                Text(p.displayName, color = c.ink, style = MaterialTheme.typography.headlineSmall)
                // The follower count is appended only for officials, giving for example "@handle ・
                // フォロワー 120"; other profiles show just the handle.
                Muted("@${p.handle}" + (p.followerCount?.takeIf { official }?.let { " ・ フォロワー $it" } ?: ""))
                p.bio?.takeIf { it.isNotBlank() }?.let { Text(it, color = c.ink, style = MaterialTheme.typography.bodyLarge) }
                // A badge image is requested only when the badge has an eventId.
                p.badges?.takeIf { it.isNotEmpty() }?.let { list -> BadgeRow(list) { b -> b.eventId?.let { f.eventImage(it, b.image) } } }
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(Space.S2)) {
                    val pill = Modifier.weight(1f)
                    // Order matters: the official checks come first, so the relation decides
                    // nothing for official profiles, and SELF is checked before friend.
                    when {
                        official && p.following == true -> PillButton(BeaconIcons.check, "フォロー中", pill) { f.follow(id, false) }
                        official -> PillButton(BeaconIcons.plus, "フォローする", pill, tonal = true) { f.follow(id, true) }
                        p.relation == Relation.SELF -> PillButton(BeaconIcons.edit, "プロフィールを編集", pill) { nav.go(Screen.ProfileEdit) }
                        friend -> {
                            // DM opens a chat through dm.start, whose callback navigates with the
                            // value it receives.
                            PillButton(BeaconIcons.chat, "DM", pill, tonal = true) { dm.start(id) { nav.go(Screen.DmChat(it)) } }
                            PillButton(BeaconIcons.beacon, "募集に誘う", pill) { nav.go(Screen.Invite(id)) }
                        }
                        p.relation == Relation.INCOMING -> {
                            PillButton(BeaconIcons.check, "承認", pill, tonal = true) { f.answer(id, true) }
                            PillButton(BeaconIcons.close, "断る", pill) { f.answer(id, false) }
                        }
                        p.relation == Relation.OUTGOING -> PillButton(BeaconIcons.close, "申請を取り消す", pill) { f.withdraw(id) }
                        else -> PillButton(BeaconIcons.addFriend, "友達申請", pill, tonal = true) { f.request(id) }
                    }
                }
                if (official) {
                    if (p.following == true) Row(verticalAlignment = Alignment.CenterVertically) { followingMark(); Muted(" 新しい投稿が届きます") }
                    PillButton(BeaconIcons.mail, "投稿を見る", Modifier.fillMaxWidth()) { nav.go(Screen.OfficialPosts(id)) }
                }
                ErrorLine(f.error)
            }
            if (p.mutual.isNotEmpty()) SectionLabel("共通の友達 ${p.mutualCount}")
            p.mutual.forEach { PersonRow(f, nav, it.id, it.displayName, it.avatar, "@${it.handle}") }
            // One's own profile stops here, with no safety, mute, report or block entries.
            if (p.relation == Relation.SELF) return@Column
            Column(Modifier.padding(horizontal = Space.S4, vertical = Space.S2)) {
                Divider(Modifier.padding(bottom = Space.S2))
                if (friend) {
                    MenuRow(BeaconIcons.shield, "安全番号") { nav.go(Screen.Safety(id)) }
                    // The icon and label show the action a tap will take, and the tap flips
                    // p.muted.
                    MenuRow(if (p.muted) BeaconIcons.bell else BeaconIcons.bellOff, if (p.muted) "通知を戻す" else "通知を切る") { f.mute(id, !p.muted) }
                    MenuRow(BeaconIcons.minus, "友達をやめる", danger = true) { ask = "unfriend" }
                }
                MenuRow(BeaconIcons.flag, "通報する", danger = true) {
                    // The draft starts with reason OTHER and is paired with the display name;
                    // ReportReasonScreen reads this pair.
                    f.reportDraft = ReportCreate(ReportCreate.Kind.USER, id, ReportCreate.Reason.OTHER) to p.displayName
                    nav.go(Screen.ReportReason)
                }
                MenuRow(BeaconIcons.block, "ブロックする", danger = true) { ask = "block" }
            }
        }
        // The third argument to ConfirmDialog resets ask to null, which removes the dialog.
        when (ask) {
            "block" -> ConfirmDialog("${p.displayName}さんをブロックしますか？", "ブロック", { ask = null }) { f.block(id) }
            "unfriend" -> ConfirmDialog("${p.displayName}さんと友達をやめますか？", "友達をやめる", { ask = null }) { f.unfriend(id) }
        }
    }
}
