package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.beacon.ui.theme.Beacon

object `ComposableSingletons$LoginScreensKt` {
    /**
     * The first argument is this lambda's key and must differ between entries; false leaves it
     * untracked.
     */
    internal val `lambda$1321911970`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1321911970, false,
            (@Composable fun RowScope.() {
                Text(text = "あとで",
                    color = Beacon.colors.ink,
                    style = MaterialTheme.typography.labelLarge)
            })
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$-360574881`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-360574881, false,
            (@Composable fun RowScope.() {
                // Same content as the entry above, but its own key makes it a separate instance.
                Text(text = "あとで",
                    color = Beacon.colors.ink,
                    style = MaterialTheme.typography.labelLarge)
            })
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$18555075`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(18555075, false,
            (@Composable fun() {
                // A null description makes accessibility services skip this icon.
                Icon(imageVector = BeaconIcons.check,
                    contentDescription = null,
                    modifier = Modifier.size(size = 16.dp))
            })
        ) as @Composable () -> Unit
}
