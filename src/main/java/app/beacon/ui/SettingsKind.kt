package app.beacon.ui

/** The settings pages. */
internal enum class SettingsKind { ACCOUNT, DEVICES, NOTIFY, PRIVACY, BLOCKS, ABOUT }
