package app.beacon.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.beacon.ui.theme.Beacon

@Composable
private fun SmallRound(icon: ImageVector, desc: String, onClick: () -> Unit) {
  // The outer 48dp box is the touch target and carries the label, while the inner 40dp circle is
  // only visual.
  Box(
    Modifier.size(48.dp).clickable(onClick = onClick, role = Role.Button, onClickLabel = desc).semantics { contentDescription = desc },
    contentAlignment = Alignment.Center
  ) {
    Box(Modifier.size(40.dp).clip(CircleShape).background(Beacon.colors.surface), contentAlignment = Alignment.Center) {
      Icon(icon, null, Modifier.size(20.dp), tint = Beacon.colors.ink)
    }
  }
}

@Composable
private fun BeaconButton(enabled: Boolean, onClick: () -> Unit) {
  val c = Beacon.colors
  val reduced = rememberReducedMotion()
  // Restarts from 0 every 2400 ms at a constant rate, so the pulse repeats every 2.4 s. It is
  // created even when the pulse is not drawn.
  val pulse = rememberInfiniteTransition("launch").animateFloat(0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing)), "t")
  // The 112dp box leaves a 16dp margin around the 80dp button, since (112 - 80) / 2 = 16, for the
  // pulse to draw into.
  Box(Modifier.size(112.dp), contentAlignment = Alignment.Center) {
    // Animated pulse behind the button, only when enabled and motion is allowed
    if (enabled && !reduced) Canvas(Modifier.fillMaxSize()) { beaconButtonCanvas(c, pulse, this); }
    Box(
      Modifier.size(80.dp).clip(CircleShape)
        .background(if (enabled) c.primary else c.outline)
        .clickable(enabled = enabled, onClick = onClick, role = Role.Button, onClickLabel = "公開").semantics { contentDescription = "公開" },
      contentAlignment = Alignment.Center
    ) {
      // No description here, since the enclosing clickable box already supplies the label.
      Icon(BeaconIcons.beacon, null, Modifier.size(36.dp), tint = if (enabled) c.onPrimary else c.inkMuted)
    }
  }
}
