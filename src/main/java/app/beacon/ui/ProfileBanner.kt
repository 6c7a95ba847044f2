package app.beacon.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.ui.theme.Beacon

/** Avatar diameter, ring width and hint-icon size for the profile banner. */
private val AVATAR = 112.dp
private val RING = 4.dp
private val ICON = 24.dp

/**
 * Cover image with the avatar straddling its bottom edge. The avatar sits on a
 * small background-coloured disc so it stays legible whatever the banner's
 * colours are. With no banner only the avatar is shown.
 */
@Composable
fun BannerHeader(banner: (@Composable () -> Unit)?, avatar: @Composable () -> Unit) {
    if (banner == null) {
        avatar()
        return
    }
    val colors = Beacon.colors
    BoxWithConstraints(
        Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // At 3:1 this puts the avatar half above the banner's bottom edge,
        // half below.
        val halfOut = maxWidth / 3f - AVATAR / 2f
        // Box children stack in call order, so the banner goes first and the avatar paints over
        // it.
        banner()
        Box(
            Modifier.padding(top = halfOut - RING),
            contentAlignment = Alignment.Center,
        ) {
            // This is drawn before the avatar, so the avatar sits on top, leaving a RING-wide
            // border of surface colour.
            Box(Modifier.size(AVATAR + RING * 2).background(colors.surface, CircleShape))
            avatar()
        }
    }
}

/** The banner picture itself, framed to exactly 3:1. */
@Composable
fun BannerImage(bitmap: ImageBitmap?, modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .aspectRatio(3f)
            .clip(MaterialTheme.shapes.medium)
            .background(Beacon.colors.surfaceContainer),
        contentAlignment = Alignment.Center,
    ) {
        bitmap?.let {
            // Crop fills the 3:1 frame and trims any overflow. With a null bitmap only the
            // surfaceContainer placeholder shows.
            Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * Your own banner as it appears on your profile: set one with a tap, change or
 * remove it from a menu on the picture. Nothing is shown until the signed-in
 * user is known.
 */
@Composable
fun BannerPicker(m: FriendsModel, avatar: @Composable () -> Unit) {
    val colors = Beacon.colors
    val user = m.me ?: return
    val menu = remember { mutableStateOf(false) }
    val upload = remember(m) { { bytes: Bitmap -> m.uploadBanner { bytes } } }
    // This uses the same 3:1 ratio as BannerImage, so the crop matches what is displayed.
    val cropper = rememberCropPicker(3f, upload)
    BannerHeader(
        {
            Box(contentAlignment = Alignment.TopStart) {
                // With no banner, a tap goes straight to the picker, since there is nothing to
                // change or remove. Keyed on user so the check reads the current banner.
                val open =
                    remember(user, cropper) {
                        { if (user.banner == null) cropper() else menu.value = true }
                    }
                BannerImage(
                    m.banner(user.id, user.banner),
                    Modifier.clickable(
                        onClickLabel = "バナーを変える",
                        role = Role.Button,
                        onClick = open,
                    ),
                )
                // This hint only shows while there is no banner to tap.
                if (user.banner == null) {
                    Icon(
                        BeaconIcons.photo,
                        null,
                        Modifier.align(Alignment.TopEnd).padding(12.dp).size(ICON),
                        tint = colors.inkMuted,
                    )
                }
                DropdownMenu(menu.value, remember { { menu.value = false } }) {
                    DropdownMenuItem(
                        { Text("バナーを変える") },
                        remember(cropper) {
                            {
                                menu.value = false
                                cropper()
                            }
                        },
                    )
                    DropdownMenuItem(
                        { Text("バナーを消す") },
                        remember(m) {
                            {
                                menu.value = false
                                m.deleteBanner()
                            }
                        },
                    )
                }
            }
        },
        avatar,
    )
}
