package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mapbox.maps.extension.compose.ornaments.compass.MapCompassScope
import com.mapbox.maps.extension.compose.ornaments.scalebar.MapScaleBarScope

/**
 * Top-level vals are built once, so every recomposition passes the same lambda instance into each
 * slot.
 */
val groupIconTile: @Composable () -> Unit = { IconTile(BeaconIcons.group) }

val stopText: @Composable RowScope.() -> Unit = { Text("やめる") }

/**
 * These empty bodies draw nothing inside the compass and scale bar slots.
 */
val mapCompassEmpty: @Composable MapCompassScope.() -> Unit = {}

val mapScaleBarEmpty: @Composable MapScaleBarScope.() -> Unit = {}

val todaySectionLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("今日") }

val earlierSectionLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("それ以前") }

val ownRecruitSectionLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("自分の募集") }
