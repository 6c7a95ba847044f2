/*
 * A sealed type with no members; every implementation must sit in this package and module.
 */
package app.beacon.ui

sealed interface ReportStep
