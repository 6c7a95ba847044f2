/*
 * Keeps each composable lambda in a single object, so every caller reuses the same instance rather
 * than allocating a new lambda.
 */
package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared composable lambdas used by the shell screen (update banner, buttons and empty slots).
internal object ComposableSingletons {
  internal val updateTitle: @Composable () -> Unit = @Composable {
    Text("\u66f4\u65b0\u304c\u3042\u308a\u307e\u3059")
  }

  /**
   * Fills the available width and, with no progress value given, runs the indeterminate animation.
   */
  internal val updateProgress: @Composable () -> Unit = @Composable {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * The RowScope receiver lets this lambda be passed to row-scoped slots.
   */
  internal val confirmText: @Composable RowScope.() -> Unit =
      @Composable {
        Text("\u66f4\u65b0")
      }

  /**
   * The empty body renders nothing but still fits a required RowScope slot.
   */
  internal val emptyConfirmText: @Composable RowScope.() -> Unit = @Composable {
  }

  internal val failedText: @Composable () -> Unit = @Composable {
    Text("\u66f4\u65b0\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f")
  }

  internal val dismissText: @Composable RowScope.() -> Unit = @Composable {
    Text("\u3042\u3068\u3067")
  }

  /**
   * Renders nothing, for slots whose type has no receiver.
   */
  internal val emptyText: @Composable () -> Unit = @Composable {
  }

  internal val emptyDismissText: @Composable RowScope.() -> Unit =
      @Composable {
      }
}
