/*
 * Stores three composable lambdas once as object fields, so login screens pass the same instances
 * as slot content on every composition. Two of them render identical label text.
 */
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

internal object LoginScreensSingletons {
    /**
     * The RowScope receiver lets this fill a row-scoped slot, such as button content. Its colour
     * comes from the Beacon theme and its style from Material typography.
     */
    internal val laterLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = "あとで",
                color = Beacon.colors.ink,
                style = MaterialTheme.typography.labelLarge)
        }

    /**
     * Same text, colour and style as laterLabel, but held as a separate instance.
     */
    internal val secondLaterLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = "あとで",
                color = Beacon.colors.ink,
                style = MaterialTheme.typography.labelLarge)
        }

    internal val checkIcon: @Composable () -> Unit =
        @Composable {
            // With a null content description the icon is treated as decorative and not announced;
            // its size is fixed at 16 dp.
            Icon(imageVector = BeaconIcons.check,
                contentDescription = null,
                modifier = Modifier.size(size = 16.dp))
        }
}
