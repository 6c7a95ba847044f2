package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Holds lambdas that capture nothing, once each, so every use passes the same instance and Compose
 * can treat the argument as unchanged.
 */
object `ComposableSingletons$InviteScreensKt` {
    internal val `lambda$-696262341`: @Composable LazyItemScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -696262341,
            false,
            (@Composable fun LazyItemScope.() {
                SectionLabel("出した招待")
            })
        ) as @Composable LazyItemScope.() -> Unit

    internal val `lambda$1941258059`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1941258059,
            false,
            (@Composable fun() {
                Pending()
            })
        ) as @Composable () -> Unit
}
