package app.beacon.core

/** A sealed chat body [c] and its evidence tag [h], as sent in a `msg` frame. */
data class SealedMessage(val c: String, val h: String)
