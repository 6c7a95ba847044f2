/*
 * Keeps two composable lambdas as single shared instances for invite screens to pass as content.
 */
package app.beacon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object InviteScreensSingletons {
    /**
     * The LazyItemScope receiver lets this lambda serve as the content of a lazy list item.
     */
    internal val sentInvitesLabel: @Composable LazyItemScope.() -> Unit =
        @Composable {
            SectionLabel("出した招待")
        }

    internal val pendingContent: @Composable () -> Unit =
        @Composable {
            Pending()
        }
}
