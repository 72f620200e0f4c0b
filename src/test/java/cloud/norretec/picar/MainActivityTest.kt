package cloud.norretec.picar

import android.location.LocationManager
import android.os.BatteryManager

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job, through MainActivity beside the Pi stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val app = Driver("4321")
    private val screen get() = app.compose

    @Test
    fun startsOnOverviewAndSwitchesTabs() {
        screen.onNodeWithText("Pi status").assertExists()
        app.tab("Car")
        screen.onNodeWithText("Range").assertExists()
        app.tab("Controls")
        screen.onNodeWithText("Pair").assertExists()
        app.tab("Overview")
        screen.onNodeWithText("CPU temperature").assertExists()
    }

    @Test
    fun connects() {
        app.waitForText("Connection: connected")
    }

    @Test
    fun pairsWithTheRightCodeOnly() {
        app.pair("1111")
        app.tab("Overview")
        app.waitForText("Wrong pairing code")
        app.pairWithTheRightCode()
        assertEquals(true, TokenStore(app.context).load()?.isNotEmpty())
    }

    @Test
    fun forgetsThePairing() {
        app.pairAndRefresh()
        app.tab("Overview")
        app.waitForText("Healthy")
        app.tab("Controls")
        screen.onNodeWithText("Forget").performClick()
        app.waitForText("Pair")
        assertNull(TokenStore(app.context).load())
        app.tab("Overview")
        screen.onNodeWithText("Waiting").assertExists()
    }

    @Test
    fun overviewShowsThePolledSnapshot() {
        app.pi.cpuTemperatureCelsius = 52.34
        app.pi.memoryUsedBytes = 3
        app.pi.memoryTotalBytes = 4
        app.pairWithTheRightCode()
        app.tab("Overview")
        app.waitForText("Healthy")
        screen.onNodeWithText("52.3°C").assertExists()
        screen.onNodeWithText("75%").assertExists()
        screen.onNodeWithText("Last snapshot --").assertDoesNotExist()
    }

    @Test
    fun carShowsRangeAndTheDrivenFigures() {
        app.pi.car = mapOf("rangeKm" to 312.4)
        app.pairWithTheRightCode()
        // 0.009° of latitude is 1 km; 10 and 20 m/s are 36 and 72 km/h
        app.drive(Triple(55.0, 10f, 0f), Triple(55.009, 20f, 0f))
        app.waitFor { app.pi.fixes.size == 2 }
        screen.onNodeWithText("Refresh").performClick()
        app.tab("Car")
        app.waitForText("312 km")
        screen.onNodeWithText("1.0 km").assertExists()
        screen.onNodeWithText("54.0 km/h").assertExists()
        screen.onNodeWithText("72 km/h").assertExists()
    }

    @Test
    fun refreshFetchesAtOnce() {
        app.pairAndRefresh()
        app.tab("Overview")
        app.waitForText("Healthy")
        app.pi.cpuTemperatureCelsius = 40.0
        app.tab("Controls")
        screen.onNodeWithText("Refresh").performClick()
        app.tab("Overview")
        // Sooner than the next poll
        app.waitForText("40.0°C", 2_000)
    }

    @Test
    fun shortcutTapReachesThePiAndAFailureShows() {
        app.pi.shortcuts.add(Shortcut(7, "Lights", "lights.sh"))
        app.pairAndRefresh()
        app.waitForText("Lights")
        screen.onNodeWithText("Lights").performClick()
        app.waitFor { app.pi.launched == listOf(7) }
        // Marked until the Pi's answer is in
        app.waitFor { screen.onAllNodes(hasText("Lights") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The Pi no longer has it
        app.pi.shortcuts.clear()
        screen.onNodeWithText("Lights").performClick()
        app.tab("Overview")
        app.waitForText("No shortcut 7")
    }

    @Test
    fun locationFixReachesThePi() {
        val locationManager = app.context.getSystemService(LocationManager::class.java)
        shadowOf(app.context.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        app.pairWithTheRightCode()
        app.drive(Triple(55.5, 10f, 90f))
        app.waitFor { app.pi.fixes.size == 1 }
        val fix = app.pi.fixes.single()
        assertEquals(55.5, fix.getDouble("latitude"), 0.0)
        assertEquals(12.0, fix.getDouble("longitude"), 0.0)
        assertEquals(36.0, fix.getDouble("speedKph"), 0.01)
        assertEquals(90.0, fix.getDouble("bearingDegrees"), 0.0)
        assertEquals(80, fix.getInt("batteryPercent"))
        assertEquals("cellular", fix.getString("networkType"))
        assertEquals("2023-11-14T22:13:20Z", fix.getString("capturedAt"))
        // Closing the app ends the updates
        screen.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
