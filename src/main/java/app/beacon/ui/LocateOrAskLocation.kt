/*
 * Holds a suspend callback that starts locating only when fine location permission is already
 * granted. Otherwise it asks the user for location permission through the supplied launcher.
 */
package app.beacon.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import app.beacon.RecruitModel
import kotlinx.coroutines.CoroutineScope

internal class LocateOrAskLocation(private val context: Context, private val model: RecruitModel, private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) : suspend (CoroutineScope) -> Unit {
  operator override suspend fun invoke(scope: CoroutineScope) {
    // Only the fine permission is checked. An app holding just the coarse permission still takes
    // the request branch.
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      if (fine) {
        model.locate()
      } else {
        // Both permissions are requested together. Nothing here calls locate() after the user
        // answers, because the launcher's own result callback receives the answer.
        launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
      }
  }
}
