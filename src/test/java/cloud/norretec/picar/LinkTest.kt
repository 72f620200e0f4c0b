package cloud.norretec.picar

import android.Manifest
import android.os.Looper

import androidx.test.core.app.ApplicationProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.json.JSONObject

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules of the link to the Pi, through CompanionRepository and BleClient. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    // A pairing code that makes the pair request longer than two 180-byte chunks
    private val code = "24680".repeat(80)
    private val pi = PiStandIn(context, code)

    init {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    private val repository = CompanionRepository(context)

    @After
    fun stop() = repository.stop()

    private fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("timed out in state ${repository.state.value}")
    }

    private fun connectAndPair() {
        repository.connect()
        waitFor { repository.state.value.connection == ConnectionState.CONNECTED }
        repository.pair(code) {}
        waitFor { repository.state.value.paired }
    }

    @Test
    fun requestsAndAnswersLongerThanOneChunkArriveWhole() {
        // A snapshot answer of many indications
        pi.shortcuts.addAll(List(20) { Shortcut(it, "Shortcut $it", "script-$it.sh") })
        connectAndPair()
        runBlocking { repository.refresh().join() }
        assertEquals(pi.shortcuts.toList(), repository.state.value.snapshot?.shortcuts)
    }

    @Test
    fun aRequestMadeWhileConnectingIsSentOnceTheLinkIsUp() {
        val ble = BleClient(context)
        ble.connect()
        // The Pi is found at once; its link comes up only when the main looper runs, after the request is queued
        val pairing = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) {
            ble.request("pair", null, JSONObject().put("code", code))
        }
        waitFor { pairing.isCompleted }
        assertTrue(runBlocking { pairing.await() }.has("token"))
        ble.disconnect()
    }

    @Test
    fun unavailableValuesParseAsNull() {
        pi.cpuTemperatureCelsius = null
        pi.memoryUsedBytes = 1
        pi.memoryTotalBytes = 4
        connectAndPair()
        runBlocking { repository.refresh().join() }
        val snapshot = repository.state.value.snapshot!!
        assertNull(snapshot.system.cpuTemperatureCelsius)
        assertNull(snapshot.system.diskUsedPercent)
        assertEquals(25, snapshot.system.memoryUsedPercent)
        assertEquals(CarSummary(null, null, null, null, null, null, null, 0.0, null, null), snapshot.car)
    }

    @Test
    fun piErrorsReachTheState() {
        // A token the Pi does not know, as after the Pi was set up anew
        TokenStore(context).save("stale")
        val stale = CompanionRepository(context)
        stale.connect()
        waitFor { stale.state.value.error == "Not paired: unknown token" }
        assertNull(stale.state.value.snapshot)
        stale.stop()

        // A shortcut that the Pi no longer has
        connectAndPair()
        repository.launchShortcut(Shortcut(9, "Gone", "gone.sh"))
        waitFor { repository.state.value.error == "No shortcut 9" }
        waitFor { repository.state.value.launchingShortcutId == null }
        assertTrue(pi.launched.isEmpty())
    }

    @Test
    fun droppedLinkScansAndConnectsAgain() {
        connectAndPair()
        pi.dropLink()
        waitFor { repository.state.value.connection == ConnectionState.DISCONNECTED }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        waitFor { repository.state.value.connection == ConnectionState.CONNECTED }
        runBlocking { repository.refresh().join() }
        assertFalse(repository.state.value.snapshot == null)
    }
}
