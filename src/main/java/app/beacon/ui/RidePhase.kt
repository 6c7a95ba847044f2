/*
 * Three ride phases whose ordinals follow declaration order, DRIVE = 0 to DONE = 2.
 */
package app.beacon.ui

enum class RidePhase { DRIVE, WAIT, DONE }
