/*
 * Renders one place-search hit as a row in a lazy list. Clicking the row copies the hit's name
 * into the name state, empties the query state, clears the model's hits and recenters the map
 * camera on the hit's coordinates.
 */
package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import app.beacon.Hit
import app.beacon.RecruitModel

import com.mapbox.geojson.Point
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState

class PickPlaceHitItemContent(
  private val items: List<Hit>,
  private val nameState: MutableState<String>,
  private val queryState: MutableState<String>,
  private val recruit: RecruitModel,
  private val viewport: MapViewportState,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The index comes from the lazy list and must be within the bounds of items, or this throws.
    val hit = items[index]
    ListRow(
        hit.name,
        56.dp,
        onClick = {
          nameState.value = hit.name
          queryState.value = ""
          recruit.clearHits()
          viewport.setCameraOptions {
            // Point.fromLngLat takes longitude first, so lng is passed before lat.
            center(Point.fromLngLat(hit.lng, hit.lat))
          }
        },
        leading = { Icon(Icons.Outlined.Place, contentDescription = null) },
    ) {
      // The subtitle shows at most the first 12 characters of hit.sub. For example, a 20-character
      // sub shows its first 12, and a 5-character sub shows in full.
      Muted(hit.sub.take(12))
    }
  }
}
