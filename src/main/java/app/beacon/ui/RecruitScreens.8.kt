package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.LiveRoom
import app.beacon.RecruitModel
import app.beacon.core.api.models.Recruitment
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.BeaconColors
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.extension.compose.MapboxMapScope
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.annotation.ViewAnnotation
import com.mapbox.maps.viewannotation.annotationAnchor
import com.mapbox.maps.viewannotation.geometry
import com.mapbox.maps.viewannotation.viewAnnotationOptions

// Map content of the detail screen: the beacon pin plus the live positions of its members.
@Composable
private fun MapboxMapScope.DetailMapContent(
    recruitment: Recruitment, room: LiveRoom?, pos: Pair<Double, Double>,
    friends: FriendsModel, viewport: MapViewportState, c: BeaconColors,
) {
    ViewAnnotation(
        options = viewAnnotationOptions {
            // fromLngLat takes longitude first, so pos.second goes before pos.first.
            geometry(Point.fromLngLat(pos.second, pos.first))
            annotationAnchor { anchor(ViewAnnotationAnchor.CENTER) }
            // Overlap is allowed so the pin stays visible when it collides with member markers.
            allowOverlap(true)
        },
    ) {
        val hostId = recruitment.host.id
        // Falls back to a 50-degree pitch until the camera state is available.
        BeaconPin(
            recruitment, friends.avatar(hostId, recruitment.host.avatar),
            viewport.cameraState?.pitch ?: 50.0, rememberReducedMotion(),
        )
    }
    val members = members(recruitment)
    // A null room draws no member markers, and spots whose uid matches no member are skipped.
    room?.spots?.forEach { (uid, spot) ->
        val u = members.firstOrNull { it.id == uid }
        if (u != null) {
            // Keying by uid keeps each annotation's composition tied to its member when spots are
            // added, removed or reordered.
            key(uid) {
                ViewAnnotation(
                    options = viewAnnotationOptions {
                        geometry(Point.fromLngLat(spot.lng, spot.lat))
                        annotationAnchor { anchor(ViewAnnotationAnchor.CENTER) }
                        allowOverlap(true)
                    },
                ) {
                    Box(Modifier.clip(CircleShape).background(c.surface).padding(2.dp)) {
                        Avatar(u.displayName, friends.avatar(u.id, u.avatar), 32.dp)
                    }
                }
            }
        }
    }
}

@Composable
private fun DetailMenu(
    model: RecruitModel, friends: FriendsModel, nav: Nav,
    recruitment: Recruitment, onClose: () -> Unit,
) {
    val c = Beacon.colors
    val hostName = recruitment.host.displayName
    ModalBottomSheet(onDismissRequest = onClose, containerColor = c.surface) {
        val isMine = recruitment.hostId == Session.user?.id
        // Dismisses the sheet first, then runs the action.
        fun close(block: () -> Unit) { onClose(); block() }
        Text(displayForm(recruitment), color = c.text, style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        Spacer(Modifier.height(6.dp))
        if (recruitment.startsAt != null) {
            MenuItem(Lucide.Clock, "Add to calendar") {
                // The !! relies on the startsAt check just above.
                close { model.addToCalendar(hostName, recruitment.activity?.label ?: "Beacon", recruitment.location.label, recruitment.startsAt!!) }
            }
        }
        // Copy keeps the sheet open, so the label flips to the confirmation until the sheet leaves
        // composition.
        var copied by remember { mutableStateOf(false) }
        MenuItem(Lucide.Copy, if (copied) "Copied ✓" else "Copy details") {
            model.copy(shareText(hostName, recruitment.activity?.label ?: "Beacon", recruitment.location.label, recruitment.startsAt, recruitment.downstream ?: ""))
            copied = true
        }
        MenuItem(Lucide.Send, "Share…") {
            close { model.share(hostName, recruitment.activity?.label ?: "Beacon", recruitment.location.label, recruitment.startsAt, recruitment.downstream ?: "") }
        }
        if (!isMine) {
            MenuItem(Lucide.Flag, "Report") { close { model.report(recruitment.id, "user_report") } }
            // Blocking the host also deregisters from this beacon.
            MenuItem(Lucide.Ban, "Block ${hostName}", destructive = true) { close { friends.block(recruitment.hostId); model.deregister() } }
        }
        if (isMine) {
            nav.Destination(this, RecruitEdit(recruitment.id)) { navigate, _ ->
                MenuItem(Lucide.PenLine, "Edit", onClick = { onClose(); navigate() })
            }
            MenuItem(Lucide.Trash2, "Cancel Beacon", destructive = true) { close { model.deregister() } }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun MenuItem(icon: ImageVector, label: String, destructive: Boolean = false, onClick: () -> Unit) {
    val c = Beacon.colors
    val fg = if (destructive) c.danger else c.text
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label beside it carries the meaning.
        Icon(icon, null, tint = if (destructive) c.danger else c.icon, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(14.dp)); Text(label, color = fg, style = MaterialTheme.typography.bodyLarge)
    }
}
