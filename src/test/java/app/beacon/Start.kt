/*
 * Launches the real MainActivity and reports what its first screen shows. RuleChain runs
 * Host.fresh() before the compose rule starts the activity. The test then reads the whole
 * semantics tree as text, so a run can be checked without a display.
 */
package app.beacon

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app: MainActivity under Robolectric (the host) against the replacement server on 127.0.0.1;
 * prints the screen's texts and, where native graphics runs (x86_64), saves a screenshot under target/.
 * Surefire's default includes skip it: `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class Start {
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Host.fresh() runs outside the compose rule, so the server and the cleared shared state are
     * in place before MainActivity is created.
     */
    @get:Rule val chain: TestRule = RuleChain.outerRule { base, _ -> Host.fresh(); base }.around(rule)

    @Test fun start() {
        // Moves the test clock on 2 seconds so timed work on the opening screens has run before
        // the tree is read.
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            // Content descriptions are bracketed to tell them apart from visible text in the
            // printed line.
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            n.children.forEach(::walk)
        }
        // The unmerged tree lists each node's own text instead of merged groups.
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("SCREEN: " + texts.joinToString(" | "))
        // Only with native graphics can captureToImage render pixels; otherwise the screenshot
        // step is skipped.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val out = File("target/start.png").absoluteFile
            out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SCREENSHOT: $out")
        }
    }
}
