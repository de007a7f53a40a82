package com.telbenex.im

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.telbenex.im.feature.ScreenJobs
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * README's start command (not part of the test suite): starts the backend stand-in, launches MainActivity
 * with TelbenexApplication in Robolectric, lets the launch cover give way, prints the text of the first
 * screen and writes a PNG of each window under target/ (start-screen-1.png, …).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        // Before the application exists: its AppContainer builds the first OkHttpClient.
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            println("backend stand-in at " + ScreenJobs.backend.origin)
        }
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The cover shows for 1.1 s of the activity's frame clock.
        app.mainClock.advanceTimeBy(1_500)
        app.waitForIdle()
        val windows = app.onAllNodes(isRoot())
        windows.fetchSemanticsNodes(atLeastOneRootRequired = true).forEachIndexed { index, window ->
            println("=== window ${index + 1} ===")
            print(window, 0)
            val png = File("target/start-screen-${index + 1}.png")
            png.outputStream().use {
                windows[index].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("=== PNG ${png.absolutePath} ===")
        }
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val input = node.config.getOrNull(SemanticsProperties.EditableText)?.text
        if (!text.isNullOrBlank() || !input.isNullOrBlank()) {
            println("  ".repeat(depth) + listOfNotNull(text, input?.let { "[$it]" }).joinToString(" "))
        }
        node.children.forEach { print(it, depth + 1) }
    }
}
