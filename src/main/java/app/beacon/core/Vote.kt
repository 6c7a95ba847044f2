package app.beacon.core

import kotlinx.serialization.Serializable

/** poll への投票。picks は選んだ項目 (複数可) */
@Serializable data class Vote(val poll: String, val picks: List<Int>)
