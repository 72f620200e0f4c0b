package cloud.norretec.picar

import android.graphics.Bitmap
import android.graphics.Canvas

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

import java.io.File

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README: mvn -q test -Dtest=Start): MainActivity beside the Pi stand-in, connected and paired;
 * prints the texts on the screen for each tab and saves a picture of it under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val app = Driver("2468")

    @Test
    fun run() {
        app.pi.apply {
            cpuTemperatureCelsius = 51.8
            memoryUsedBytes = 1_400_000_000
            memoryTotalBytes = 4_000_000_000
            car = mapOf("rangeKm" to 287.0, "batteryPercent" to 64.0)
            shortcuts.addAll(listOf(Shortcut(1, "Dashcam on", "dashcam.sh"), Shortcut(2, "Sync music", "sync-music.sh")))
        }
        app.pairAndRefresh()
        app.drive(Triple(55.676, 8f, 0f), Triple(55.686, 12.5f, 0f), Triple(55.700, 13.9f, 0f), Triple(55.720, 25f, 0f))
        app.waitFor { app.pi.fixes.size == 4 }
        app.compose.onNodeWithText("Refresh").performClick()
        app.tab("Overview")
        app.waitForText("Healthy")
        for (title in listOf("Overview", "Car", "Controls")) {
            app.tab(title)
            app.compose.waitForIdle()
            val texts = app.compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("$title: ${texts.joinToString(" | ")}")
            val view = app.compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start-${title.lowercase()}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
