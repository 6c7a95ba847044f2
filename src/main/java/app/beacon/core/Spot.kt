package app.beacon.core

import kotlinx.serialization.Serializable

/** 地点 (緯度経度) */
@Serializable data class Spot(val lat: Double, val lng: Double)
