package app.beacon.ui

// Default content type: every item shares the same (null) type.
val NotificationsNullKeyAlt = { _: Any? -> null }
