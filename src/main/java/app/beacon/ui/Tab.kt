/*
 * Four tabs, whose ordinals run 0 to 3 in declaration order.
 */
package app.beacon.ui

internal enum class Tab { MAP, SCHEDULE, FRIENDS, NOTICES }
