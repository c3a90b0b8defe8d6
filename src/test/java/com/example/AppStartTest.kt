/*
 * Launches MainActivity under Robolectric with native graphics on a 411 × 891 dp xhdpi screen and
 * checks that the splash is there at once. It then waits for the Dashboard to replace the splash.
 * Finally it gathers every text in the Dashboard's semantics tree to assert three labels, and
 * saves a PNG of the root.
 */
package com.example

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric: MainActivity shows the splash, then the Dashboard, whose
 * texts are printed and whose picture is written to target/screenshots/dashboard.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStartTest {
    /**
     * Order 0 runs before the compose rule's order 1, so resetSingletons is called before the
     * activity starts.
     */
    @get:Rule(order = 0) val fresh = object : ExternalResource() {
        override fun before() = resetSingletons()
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Returns true when at least one node carries the tag, without failing when none does.
     */
    private fun shows(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Walks depth-first from node: the node itself, then each child's subtree in order.
     */
    private fun walk(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::walk)

    @Test fun splashGivesWayToDashboard() {
        assertTrue(shows("splash_root"))
        // Waits up to 30 s of test time for the Dashboard to show and the splash to be gone.
        rule.waitUntil(30_000) { shows("dashboard_root") && !shows("splash_root") }
        // single() fails the test unless exactly one node has the dashboard tag. The unmerged tree
        // keeps each Text as its own node.
        val texts = rule.onAllNodes(hasTestTag("dashboard_root"), useUnmergedTree = true)
            .fetchSemanticsNodes().single().let(::walk)
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }.toList()
        println("MainActivity shows the Dashboard:\n  " + texts.joinToString("\n  "))
        assertTrue(texts.containsAll(listOf("ALL GAMES", "Tic Tac Toe", "Classic Ludo")))
        val png = File("target/screenshots/dashboard.png").apply { parentFile.mkdirs() }
        // PNG is lossless, so the quality argument of 100 has no effect.
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${png.absolutePath}")
    }
}
