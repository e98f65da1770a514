package app.weldario.chat

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric, the app's host here, launches MainActivity as the launcher does, lets it
 * settle, prints the texts on screen and saves a PNG of the window to target/app.png. Not part of
 * the test run: stubs/start.sh runs it with the settings pointed at the local stand-in servers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launch() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The host draws only when asked, and images that size themselves on their first draw
            // (the SVG icons) start loading then: so draw once, settle again, then capture.
            settle()
            scenario.onActivity { it.window.decorView.drawToBitmap() }
            settle()
            println("== texts on screen ==")
            printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            scenario.onActivity { activity ->
                val png = File("target/app.png")
                png.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== window saved to ${png.absolutePath} ==")
            }
        }
    }

    private fun settle() {
        val until = System.currentTimeMillis() + (System.getProperty("settle.ms") ?: "3000").toLong()
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        compose.waitForIdle()
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}
