/*
 * Drives the app from a list of steps in a system property and records each screen it reaches.
 * start lets the app settle, then acts on each step through the Compose rule inherited from
 * AppTest. It runs two more seconds after every step and then calls show. show prints every text
 * in the semantics trees and saves a picture of the window, numbered by the shared shot counter in
 * step order.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): `mvn test -Pstart [-Dsteps="tap:Login;type:Email=a@b.c;wait:3"]`.
 * Runs MainActivity against the backend replacement in real time; after the first screen and after
 * each step it prints the texts on screen (and in its dialogs) and writes target/screens/NN.png.
 * Steps: tap:TEXT (the exact text, else the first that contains it, scrolled to if off screen),
 * type:LABEL=VALUE, wait:SECONDS, swipe:up|down (the first scrollable) and back.
 */
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher : AppTest() {
    /**
     * Screens shown so far; show increments it before use, so the first picture is 01.png.
     */
    private var shot = 0

    @Test
    fun start() {
        runFor(4.0)
        show("start")
        // A missing or empty property yields no steps, and blank pieces from doubled or trailing
        // semicolons are dropped, leaving only the start screen.
        System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            val (verb, arg) = step.trim().split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // An unknown verb does nothing, yet its step still waits two seconds and is shown.
            when (verb) {
                "tap" -> {
                    // If no node contains the text yet, the first node able to scroll to a child
                    // is scrolled until such a node is composed.
                    if (compose.onAllNodesWithText(arg, substring = true).fetchSemanticsNodes().isEmpty())
                        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(arg, substring = true))
                    // An exact match wins, so tap:Log clicks a node reading exactly Log before one
                    // reading Login.
                    val exact = compose.onAllNodesWithText(arg)
                    (if (exact.fetchSemanticsNodes().isNotEmpty()) exact else compose.onAllNodesWithText(arg, substring = true))
                        .onFirst().performClick()
                }
                "type" -> arg.split('=', limit = 2).let { (label, value) ->
                    compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst()
                        .performTextReplacement(value)
                }
                "wait" -> runFor(arg.toDouble())
                "swipe" -> compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { if (arg == "up") swipeUp() else swipeDown() }
                "back" -> compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            }
            // Gives the app time to react before its screen is recorded.
            runFor(2.0)
            show(step)
        }
    }

    private fun runFor(seconds: Double) {
        // For wait:1.5 the end is now plus 1500 ms, and runUntil gets a 2500 ms limit, a second of
        // slack so it cannot time out before the end.
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        runUntil((seconds * 1000).toLong() + 1000) { System.currentTimeMillis() >= end }
        compose.waitForIdle()
    }

    private fun show(title: String) {
        println("== screen ${++shot}: $title ==")
        fun walk(node: SemanticsNode) {
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)))
                .forEach { println("  " + it.text) }
            node.children.forEach(::walk)
        }
        // Every root is walked unmerged, so dialogs, which have their own roots, are printed too,
        // and child texts appear one by one.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            // Drawing happens on the UI thread, into a bitmap the size of the decor view.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // %02d pads to two digits, so shot 3 writes target/screens/03.png.
            val file = File("target/screens/%02d.png".format(shot)).apply { parentFile?.mkdirs() }
            // use closes the stream even when compressing fails.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (picture: ${file.absolutePath})")
        }
    }
}
