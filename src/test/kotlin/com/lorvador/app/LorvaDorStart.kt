/*
 * Has no assertions: its result is the pair of files written for each tab, and it fails only
 * through an exception, such as a tab label with no matching node or a file that cannot be
 * written.
 */
package com.lorvador.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stub.StandIn

/**
 * The start command (README): launches the app in its host, Robolectric, with the web stand-in
 * up, opens each tab in turn and writes what it shows under target/start/ (a PNG of the window
 * and the screen's text).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LorvaDorStart {
    /**
     * An empty rule, because ActivityScenario starts the activity itself; the rule is used only to
     * find nodes and wait for idle.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Started here, before MainActivity launches, rather than in a @BeforeClass as the other
        // test classes do.
        StandIn.ensureStarted()
        val out = File("target/start").apply { mkdirs() }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        for (tab in HudTab.entries) {
            rule.onNodeWithText(tab.label).performClick()
            rule.waitForIdle()
            // Idle, then a fixed 1.5-second pause, then idle again: the pause lets background
            // loads that Compose's idling does not track land, and the second idle lets their
            // recomposition finish before the capture.
            Thread.sleep(1500)
            rule.waitForIdle()
            scenario.onActivity { activity ->
                val decor = activity.window.decorView
                // The bitmap takes the decor view's laid-out size; the native graphics mode set on
                // the class is what makes draw() put real pixels into it.
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                // PNG is lossless, so the quality of 100 has no effect on the output.
                File(out, "${tab.label}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            val lines = mutableListOf<String>()
            // Depth-first walk: a node's own text strings are added before its children's, so the
            // lines follow the tree's order from the root.
            fun collect(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
                node.children.forEach(::collect)
            }
            collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            // Files are named by tab label, so each run overwrites the files from the run before.
            File(out, "${tab.label}.txt").writeText(lines.joinToString("\n"))
            println("${tab.label}: ${lines.size} lines of text -> ${out.path}/${tab.label}.png, .txt")
        }
    }
}
