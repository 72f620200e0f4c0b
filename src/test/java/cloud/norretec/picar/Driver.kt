package cloud.norretec.picar

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider

import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity beside the Pi stand-in, the permissions granted first as the user would, and works its screen. */
class Driver(private val code: String) : TestRule {
    val context: Application = ApplicationProvider.getApplicationContext()
    val compose = createAndroidComposeRule<MainActivity>()
    lateinit var pi: PiStandIn

    override fun apply(base: Statement, description: Description): Statement = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(context).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            )
            pi = PiStandIn(context, code)
        }
    }).around(compose).apply(base, description)

    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { compose.waitForIdle(); condition() }

    fun waitForText(text: String, timeoutMillis: Long = 10_000) =
        waitFor(timeoutMillis) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    fun tab(title: String) = compose.onNode(hasText(title) and !hasSetTextAction()).performClick()

    fun pair(code: String) {
        waitForText("Connection: connected")
        tab("Controls")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("Pair").performClick()
    }

    fun pairWithTheRightCode() {
        pair(code)
        waitForText("Refresh")
    }

    fun pairAndRefresh() {
        pairWithTheRightCode()
        compose.onNodeWithText("Refresh").performClick()
    }

    // Fixes (latitude, speed in m/s, bearing) a minute apart, each one later than the request's interval
    fun drive(vararg fixes: Triple<Double, Float, Float>) = fixes.forEachIndexed { minute, (latitude, speed, bearing) ->
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 12.0
            this.speed = speed
            this.bearing = bearing
            time = 1_700_000_000_000 + minute * 60_000L
            elapsedRealtimeNanos = minute * 60_000_000_000L
        })
    }
}
