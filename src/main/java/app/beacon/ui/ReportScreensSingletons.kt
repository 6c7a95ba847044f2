/*
 * Defines two composable lambdas with a ColumnScope receiver that emit no UI when invoked.
 */
package app.beacon.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

val reportScreenEmptyA: @Composable ColumnScope.() -> Unit = {}

val reportScreenEmptyB: @Composable ColumnScope.() -> Unit = {}
