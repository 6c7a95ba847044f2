package app.beacon.core

/** A sealed chat body and its evidence tag, as sent in a `msg` frame (`c` and `h`). */
data class SealedMessage(val body: String, val evidence: String)
