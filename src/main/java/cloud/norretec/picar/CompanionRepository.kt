/*
 * Pairs the phone with a car-side device over BLE and then uses the stored token for every
 * snapshot, shortcut and location request. All UI state lives in one MutableStateFlow, and each
 * operation replaces it with a copy that carries its own changes. Each time the BLE state becomes
 * CONNECTED, a polling loop starts that fetches and parses a snapshot every five seconds until
 * stop() or the next connection cancels it. Once started, fused location fixes are sent to the
 * device along with battery and network details, but only while a token exists and the link is
 * connected.
 */
package cloud.norretec.picar

import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

class CompanionRepository(
    private val context: Context,
) {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the scope and every other running
     * job, and all work here runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tokenStore = TokenStore(context)
    private val ble = BleClient(context)
    private val locationClient = LocationServices.getFusedLocationProviderClient(context)
    /**
     * Pairing state starts from whether a token is already stored, so a new instance comes up
     * paired without asking for a code again.
     */
    private val mutableState = MutableStateFlow(CompanionUiState(paired = tokenStore.load() != null))
    /**
     * Holds the current polling loop so startPolling and stop can cancel it, which keeps at most
     * one loop running.
     */
    private var polling: Job? = null
    /**
     * Only the newest fix of each delivered batch is sent, and the callback runs on the main
     * looper given in startLocation.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let(::sendLocation)
        }
    }

    val state: StateFlow<CompanionUiState> = mutableState.asStateFlow()

    init {
        scope.launch {
            // Every connection change is copied into the UI state, and every CONNECTED emission
            // starts a fresh polling loop in place of the old one.
            ble.state.collect { connection ->
                mutableState.value = mutableState.value.copy(connection = connection)
                if (connection == ConnectionState.CONNECTED) startPolling()
            }
        }
    }

    fun connect() { ble.connect() }
    /**
     * Location updates are left running; stopLocation must be called separately.
     */
    fun stop() { polling?.cancel(); ble.disconnect() }

    /**
     * onComplete runs on the main thread and receives whether a token is stored once the attempt
     * ends.
     */
    fun pair(code: String, onComplete: (Boolean) -> Unit) {
        scope.launch {
            runCatching {
                val body = JSONObject()
                    .put("code", code)
                    .put("deviceId", stableDeviceId())
                    .put("deviceName", Build.MODEL.take(80))
                val response = ble.request("pair", null, body)
                // A reply without "token" throws here and lands in onFailure, so nothing is saved
                // and paired stays as it was.
                tokenStore.save(response.getString("token"))
                mutableState.value = mutableState.value.copy(paired = true, error = null)
            }.onFailure {
                mutableState.value = mutableState.value.copy(error = it.message)
            }
            withContext(Dispatchers.Main) { onComplete(tokenStore.load() != null) }
        }
    }

    /**
     * Polling is not cancelled, but once the token is gone each fetchSnapshot returns before
     * sending anything.
     */
    fun forget() {
        tokenStore.clear()
        mutableState.value = mutableState.value.copy(paired = false, snapshot = null)
    }

    fun refresh() = scope.launch { fetchSnapshot() }

    fun launchShortcut(shortcut: Shortcut) {
        // Without a token this returns before launching anything, so the state is not touched.
        val token = tokenStore.load() ?: return
        scope.launch {
            // launchingShortcutId marks the request as in flight, and the final copy clears it
            // whether the request succeeded or failed.
            mutableState.value = mutableState.value.copy(
                launchingShortcutId = shortcut.id,
                error = null,
            )
            runCatching {
                ble.request(
                    "launchShortcut",
                    token,
                    JSONObject().put("id", shortcut.id),
                )
            }.onFailure {
                mutableState.value = mutableState.value.copy(error = it.message)
            }
            mutableState.value = mutableState.value.copy(launchingShortcutId = null)
        }
    }

    /**
     * The first fetch happens at once and later ones follow every 5000 ms; delay is where
     * cancellation ends the loop.
     */
    private fun startPolling() {
        polling?.cancel()
        polling = scope.launch {
            while (isActive) {
                fetchSnapshot()
                delay(5000)
            }
        }
    }

    private suspend fun fetchSnapshot() {
        // A missing key in the reply makes parseSnapshot throw, so the error is shown and the
        // previous snapshot is kept.
        val token = tokenStore.load() ?: return
        runCatching { parseSnapshot(ble.request("snapshot", token)) }
            .onSuccess { mutableState.value = mutableState.value.copy(snapshot = it, error = null) }
            .onFailure {
                // Polling cancelled by stop() or a new connection is no error
                currentCoroutineContext().ensureActive()
                mutableState.value = mutableState.value.copy(error = it.message)
            }
    }

    fun startLocation() {
        // Asks for a high-accuracy fix every 2 s, never faster than 1 s, and only after at least 3
        // m of movement.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2_000)
            .setMinUpdateIntervalMillis(1_000)
            .setMinUpdateDistanceMeters(3f)
            .build()
        locationClient.requestLocationUpdates(request, locationCallback, context.mainLooper)
    }

    /**
     * Returns the removal Task so callers can wait until updates have stopped.
     */
    fun stopLocation(): Task<Void> = locationClient.removeLocationUpdates(locationCallback)

    private fun sendLocation(location: Location) {
        val token = tokenStore.load() ?: return
        // Fixes that arrive while disconnected are dropped rather than queued.
        if (ble.state.value != ConnectionState.CONNECTED) return
        val battery = context.getSystemService(BatteryManager::class.java)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // capturedAt is the fix time as an ISO-8601 UTC instant, missing altitude, speed or
        // bearing go out as JSON null, and a speed of 10 m/s is sent as 36.0.
        val body = JSONObject()
            .put("capturedAt", Instant.ofEpochMilli(location.time).toString())
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracyMeters", location.accuracy.toDouble())
            .put("altitudeMeters", if (location.hasAltitude()) location.altitude else JSONObject.NULL)
            // Location speed is in m/s
            .put("speedKph", if (location.hasSpeed()) location.speed * 3.6 else JSONObject.NULL)
            .put("bearingDegrees", if (location.hasBearing()) location.bearing.toDouble() else JSONObject.NULL)
            .put("batteryPercent", if (battery in 0..100) battery else JSONObject.NULL)
            .put("networkType", networkType())
        // The send is fire-and-forget, and any failure is swallowed.
        scope.launch { runCatching { ble.request("location", token, body) } }
    }

    private fun networkType(): String {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // No active network, or no capabilities for it, is reported as "offline".
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "offline"
        // Wi-Fi is checked first, so a network that reports both Wi-Fi and cellular counts as
        // "wifi".
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    private fun stableDeviceId(): String {
        // When ANDROID_ID is null, the model name is used instead, so devices of the same model
        // then share one id.
        val install = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: Build.MODEL
        // A name-based UUID from the same bytes is identical on every call, so the id stays stable
        // across pairings.
        return UUID.nameUUIDFromBytes(install.toByteArray()).toString()
    }

    /**
     * Sections read with get* are required and throw if absent, failing the whole snapshot.
     * Optional values are {available, value} objects that become null when not available.
     * Percentages truncate, for example 3.0e9 used of 4.0e9 total gives 75.
     */
    private fun parseSnapshot(json: JSONObject): Snapshot {
        val system = json.getJSONObject("system")
        val memory = system.getJSONObject("memory")
        val disk = system.getJSONObject("disk")
        val diskValue = if (disk.optBoolean("available")) disk.optJSONObject("value") else null
        // The car section may be absent; the extension readers accept a null receiver, so every
        // live car field is then null.
        val car = json.optJSONObject("car")
        val statistics = json.getJSONObject("statistics")
        val lifetime = statistics.getJSONObject("lifetime")
        val records = statistics.getJSONObject("records")
        val shortcuts = json.getJSONArray("shortcuts")
        return Snapshot(
            collectedAt = json.getString("collectedAt"),
            system = SystemSummary(
                host = system.getString("hostname"),
                cpuTemperatureCelsius = system.getJSONObject("cpu").getJSONObject("temperatureCelsius")
                    .let { if (it.optBoolean("available")) it.optDouble("value") else null },
                memoryUsedPercent = ((memory.getDouble("usedBytes") / memory.getDouble("totalBytes")) * 100).toInt(),
                diskUsedPercent = diskValue?.let { ((it.getDouble("usedBytes") / it.getDouble("totalBytes")) * 100).toInt() },
                uptimeSeconds = system.getDouble("uptimeSeconds").toLong(),
                headUnitAvailable = system.getJSONObject("headUnit").optBoolean("available"),
            ),
            car = CarSummary(
                speedKph = car.availableNumber("speedKph"),
                gear = car.availableString("gear"),
                steeringWheelAngleDegrees = car.availableNumber("wheelAngleDegrees"),
                batteryPercent = car.availableNumber("batteryPercent"),
                rangeKm = car.availableNumber("rangeKm"),
                batteryVoltage = car.availableNumber("batteryVoltage"),
                totalConsumptionKwh = car.availableNumber("totalConsumptionKwh"),
                trackedDistanceKm = lifetime.optDouble("trackedDistanceKm", 0.0),
                averageMovingSpeedKph = lifetime.optNullableDouble("averageMovingSpeedKph"),
                peakSpeedKph = records.optNullableDouble("peakSpeedKph"),
            ),
            shortcuts = List(shortcuts.length()) { index ->
                val item = shortcuts.getJSONObject(index)
                // Shortcuts keep the order of the reply's array.
                Shortcut(item.getInt("id"), item.getString("name"), item.getString("value"))
            },
        )
    }

    /**
     * Returns null when the receiver is null, the field is absent or not an object, or available
     * is false or missing; a missing value yields NaN from optDouble.
     */
    private fun JSONObject?.availableNumber(name: String): Double? {
        val value = this?.optJSONObject(name)?.takeIf { it.optBoolean("available") }
        return value?.optDouble("value")
    }

    private fun JSONObject?.availableString(name: String): String? {
        val value = this?.optJSONObject(name)?.takeIf { it.optBoolean("available") }
        return value?.optString("value")
    }

    /**
     * Returns null for a JSON null or an absent key; getDouble throws on a value that is not
     * numeric.
     */
    private fun JSONObject.optNullableDouble(name: String): Double? =
        if (isNull(name) || !has(name)) null else getDouble(name)
}
