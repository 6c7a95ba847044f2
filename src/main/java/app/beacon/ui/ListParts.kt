/*
 * Builds the rows used in lists of people, official accounts and official events. TwoLineRow is
 * the shared 64 dp layout of a leading slot, a title over an optional muted subtitle, and a
 * trailing slot; PersonRow, FoundRow and OfficialRow fill those slots, and PersonRow always opens
 * the user's profile. The trailing actions call FriendsModel directly (answer, withdraw, request,
 * follow), and avatars and event photos are resolved through the model from an id and the item's
 * stored value.
 */
package app.beacon.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.core.api.models.FoundUser
import app.beacon.core.api.models.Official
import app.beacon.core.api.models.OfficialEvent
import app.beacon.core.api.models.Suggestion
import app.beacon.core.api.models.UserSummary
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

// 人・公式アカウント・公式イベントの一覧の行。

/** 題と補足の2行の行。 */
@Composable
internal fun TwoLineRow(
    title: String,
    sub: String?,
    onClick: (() -> Unit)?,
    leading: @Composable () -> Unit,
    trailing: @Composable RowScope.() -> Unit,
) {
    // The click modifier comes before padding, so taps register across the whole row, side padding
    // included; with onClick null the row has no click handling.
    Row(
        Modifier.fillMaxWidth().height(64.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = Space.s4),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        leading()
        // weight(1f) gives the text column the width left after the leading and trailing slots, so
        // a long title is cut to one line with an ellipsis instead of pushing the actions off.
        Column(Modifier.weight(1f)) {
            Text(title, color = Beacon.colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge)
            // With no subtitle, the title stands alone in the column.
            sub?.let { Muted(it) }
        }
        trailing()
    }
}

/** 人の行。タップでその人のプロフィール。 */
@Composable
fun PersonRow(
    model: FriendsModel,
    nav: Nav,
    uid: String,
    name: String,
    avatar: String?,
    subtitle: String?,
    trailing: @Composable RowScope.() -> Unit = {},
) = TwoLineRow(name, subtitle, { nav.go(Screen.Profile(uid)) }, { Avatar(name, model.avatar(uid, avatar), 40.dp) }, trailing)

/** 届いた友達申請: 承認と断る。 */
@Composable
fun IncomingRequestActions(model: FriendsModel, u: UserSummary) {
    // Accept and decline both go through answer and differ only in the flag.
    RoundButton(BeaconIcons.check, "承認", 0) { model.answer(u.id, true) }
    RoundButton(BeaconIcons.close, "断る", 1) { model.answer(u.id, false) }
}

/** 出した友達申請: 申請中と、取り消し。 */
@Composable
fun OutgoingRequestActions(model: FriendsModel, u: UserSummary) {
    Muted("申請中")
    RoundButton(BeaconIcons.close, "取り消す", 1) { model.withdraw(u.id) }
}

/** おすすめの人に友達申請を送る。 */
fun sendFriendRequest(model: FriendsModel, s: Suggestion) = model.request(s.id)

/** 検索で見つかった人・公式アカウントの行。公式なら顔に印。 */
@Composable
fun FoundRow(
    model: FriendsModel,
    id: String,
    name: String,
    avatar: String?,
    official: Boolean,
    sub: String?,
    onClick: () -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
) = TwoLineRow(name, sub, onClick, {
    Box {
        Avatar(name, model.avatar(id, avatar), 40.dp)
        // The 16 dp badge is drawn over the bottom-end corner of the 40 dp avatar, since Box
        // stacks its children.
        if (official) Box(
            Modifier.align(Alignment.BottomEnd).size(16.dp).clip(CircleShape).background(Beacon.colors.official),
            contentAlignment = Alignment.Center,
        ) { Icon(BeaconIcons.check, "公式", Modifier.size(12.dp), tint = Beacon.colors.onOfficial) }
    }
}, trailing)

/** ハンドル検索の結果の行。相手との間柄に応じて、申請・承認・フォローを出す。 */
@Composable
fun FoundUserRow(model: FriendsModel, nav: Nav, u: FoundUser) {
    val c = Beacon.colors
    FoundRow(model, u.id, u.displayName, u.avatar, u.official, "@${u.handle}", { nav.go(Screen.Profile(u.id)) }) {
        // Branch order matters: official accounts are checked first, so they never get
        // friend-request actions, and an incoming request builds a UserSummary from the found user
        // to reuse IncomingRequestActions. Any other relation shows nothing.
        when {
            u.official && u.following -> Muted("フォロー中")
            u.official -> SmallButton(BeaconIcons.plus, "フォロー", c.official, c.onOfficial) { model.follow(u.id, true) }
            u.relation == FoundUser.Relation.INCOMING ->
                IncomingRequestActions(model, UserSummary(u.id, u.handle, u.displayName, u.avatar, u.availability))
            u.relation == FoundUser.Relation.OUTGOING -> Muted("申請中")
            u.relation == FoundUser.Relation.NONE ->
                RoundButton(BeaconIcons.plus, "友達申請", 2) { model.request(u.id) }
            else -> Unit
        }
    }
}

/** 公式アカウントの補足: ハンドルと、次のイベントの日時。 */
fun officialSub(o: Official): String =
    "@${o.handle}" + (o.nextEventAt?.let { " ・ 次は${whenText(it)}" } ?: "")

/** 公式イベントの行。写真があればそれ、なければ印のタイル。 */
@Composable
fun OfficialRow(friendsModel: FriendsModel, event: OfficialEvent, onClick: () -> Unit) {
    val c = Beacon.colors
    TwoLineRow(event.title, "${whenText(event.startsAt)} ・ ${event.placeName}", onClick, {
        // photo is null when the event has no image or eventImage yields null; either way the tile
        // shows, with a medal for badge events and a star otherwise.
        val photo = event.image?.let { friendsModel.eventImage(event.id, it) }
        if (photo != null) {
            Image(photo, null, Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
        } else {
            IconTile(if (event.badge) BeaconIcons.medal else BeaconIcons.star, tint = c.onOfficialContainer, background = c.officialContainer)
        }
    }) {
        // Cancelled wins over joined: an event that is both cancelled and joined shows 中止, and the
        // count shows only when neither holds.
        when {
            event.cancelled -> Muted("中止")
            event.joined -> Muted("参加")
            else -> Muted("${event.count}人")
        }
    }
}
