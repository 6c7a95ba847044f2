/*
 * Sets up the app's text styles: Material3's defaults with display, headline and large titles bold
 * and medium titles semi-bold, plus one extra bold heading of 24 sp on a 32 sp line kept in
 * TextStyles.
 */
package app.beacon.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Material3 の型に、見出しと題を太くしたもの。 */
private val base = Typography()
val beaconTypography = base.copy(
    displayLarge = base.displayLarge.copy(fontWeight = FontWeight.Bold),
    headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.Bold),
    titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Bold),
    titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
)

/** Material3 の型にない Beacon の文字の型。Beacon.type で読む。 */
class TextStyles(val heading: TextStyle)

internal val beaconTextStyles = TextStyles(
    heading = TextStyle(fontSize = 24.sp, lineHeight = 32.sp, fontWeight = FontWeight.Bold),
)
