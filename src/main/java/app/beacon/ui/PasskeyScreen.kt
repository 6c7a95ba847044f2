/*
 * Shows the user's passkeys as a list with a creation date and remove button for each, plus an add
 * button and the model's error line. The list is loaded once when the screen first composes.
 * Removal is a two-step flow: the row's button only stores the passkey id in local state, and the
 * model is called after the dialog is confirmed.
 */
package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import app.beacon.FriendsModel
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Four-digit year, then month and day without zero padding.
 */
private val ymd = DateTimeFormatter.ofPattern("yyyy/M/d")

@Composable
fun PasskeyScreen(m: FriendsModel, nav: Nav) {
  val t = Beacon.colors
  val context = LocalContext.current
  // id of the passkey awaiting removal confirmation
  var removing by remember { mutableStateOf<String?>(null) }
  // The Unit key makes this run once per entry into composition, not on every recomposition.
  LaunchedEffect(Unit) { m.loadPasskeys() }
  Column(Modifier.fillMaxSize().background(t.surface).systemBarsPadding()) {
    TopBar("パスキー", nav::back)
    LazyColumn(Modifier.weight(1f)) {
      // Keys must be unique ids, since LazyColumn rejects duplicate keys; createdAt is read as
      // epoch seconds and shown in the device's time zone.
      items(m.passkeys, key = { it.id }) { pk ->
        ListRow(
            title = pk.deviceName ?: "パスキー",
            height = 64.dp,
            leading = { Muted("🔑") },
            trailing = {
              Muted(ymd.format(Instant.ofEpochSecond(pk.createdAt).atZone(ZoneId.systemDefault())))
              Spacer(Modifier.width(Space.s2))
              RoundButton(BeaconIcons.close, "消す", 1) { removing = pk.id }
            },
        )
      }
    }
    Column(Modifier.padding(start = Space.s6, end = Space.s6, bottom = Space.s8)) {
      ErrorLine(m.error)
      // The model's busy flag is passed to the button while an add is in progress.
      PrimaryButton(BeaconIcons.plus, "追加", busy = m.busy) {
        m.addPasskey(context)
      }
    }
  }

  // Clearing the id before calling removePasskey closes the dialog whether or not removal
  // succeeds.
  removing?.let { id ->
    AlertDialog(
        onDismissRequest = { removing = null },
        confirmButton = {
          TextButton(
              onClick = {
                removing = null
                m.removePasskey(id)
              }
          ) { Text("消す", color = t.danger) }
        },
        dismissButton = { TextButton(onClick = { removing = null }) { Text("とじる") } },
        title = { Text("パスキーを消しますか？") },
    )
  }
}
