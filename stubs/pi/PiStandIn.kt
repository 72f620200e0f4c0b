// Stand-in for the Raspberry Pi in the car, a device that no machine here has: it plays the Pi's side of the
// Bluetooth LE link on Robolectric's Bluetooth shadows, for the tests and the start command. It advertises the
// service, accepts each connection, pairs with its code, checks tokens, answers snapshots from the state its
// caller sets (statistics from the location fixes it received), and records launched shortcuts and fixes.
package cloud.norretec.picar

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class PiStandIn(context: Context, private val code: String) {
    var hostname = "picar"
    var cpuTemperatureCelsius: Double? = null
    var memoryUsedBytes = 0L
    var memoryTotalBytes = 1L
    var disk: Pair<Long, Long>? = null                 // used and total bytes; null is unavailable
    var uptimeSeconds = 0L
    var headUnit = false
    var car: Map<String, Any>? = null                  // e.g. "rangeKm" to 312.0; a missing key is unavailable
    val shortcuts = CopyOnWriteArrayList<Shortcut>()
    val launched = CopyOnWriteArrayList<Int>()
    val fixes = CopyOnWriteArrayList<JSONObject>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val link = Executors.newSingleThreadExecutor()
    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    private val device = adapter.getRemoteDevice("02:00:00:00:00:01")
    private var gatt: BluetoothGatt? = null

    init {
        shadowOf(adapter).setEnabled(true)
        // Flags, then the complete list of 128-bit service UUIDs (least significant byte first)
        val advert = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put(byteArrayOf(2, 1, 6, 17, 7))
            .putLong(BleClient.SERVICE_UUID.leastSignificantBits).putLong(BleClient.SERVICE_UUID.mostSignificantBits)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advert.array()), -50, 0))
        shadowOf(device).setGattConnectionInterceptor(::accept)
    }

    /** The Pi goes away, as when it is switched off; it still advertises, so the app finds it again. */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(device.address) }
    }

    private fun accept(gatt: BluetoothGatt) {
        val service = BluetoothGattService(BleClient.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(
            BleClient.TX_UUID, BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ
        )
        tx.addDescriptor(BluetoothGattDescriptor(BleClient.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        val rx = object : BluetoothGattCharacteristic(BleClient.RX_UUID, PROPERTY_WRITE, PERMISSION_WRITE) {
            private var received = ByteArray(0)

            // Every chunk the app writes lands here; each whole line is answered on the link's own thread
            override fun setValue(value: ByteArray?): Boolean {
                received += value ?: ByteArray(0)
                var end = received.indexOf('\n'.code.toByte())
                while (end >= 0) {
                    val line = String(received, 0, end)
                    received = received.copyOfRange(end + 1, received.size)
                    link.execute { answer(gatt, tx, line) }
                    end = received.indexOf('\n'.code.toByte())
                }
                return super.setValue(value)
            }
        }
        service.addCharacteristic(rx)
        service.addCharacteristic(tx)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(tx)
        this.gatt = gatt
        Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(device.address) }
    }

    private fun answer(gatt: BluetoothGatt, tx: BluetoothGattCharacteristic, line: String) {
        val request = JSONObject(line)
        val response = JSONObject().put("id", request.getString("id"))
        try {
            val data = handle(request.getString("op"), request.optString("token"), request.getJSONObject("payload"))
            response.put("ok", true).put("data", data)
        } catch (error: IllegalArgumentException) {
            response.put("ok", false).put("error", JSONObject().put("message", error.message))
        }
        if (!shadowOf(gatt).isConnected) return
        // Indications carry at most MTU 247 less 3 bytes of header
        "$response\n".toByteArray().asList().chunked(244).forEach {
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, tx, it.toByteArray())
        }
    }

    private fun handle(operation: String, token: String, payload: JSONObject): JSONObject {
        if (operation == "pair") {
            require(payload.getString("code") == code) { "Wrong pairing code" }
            return JSONObject().put("token", UUID.randomUUID().toString().also { tokens.add(it) })
        }
        require(token in tokens) { "Not paired: unknown token" }
        return when (operation) {
            "snapshot" -> snapshot()
            "launchShortcut" -> {
                val id = payload.getInt("id")
                require(shortcuts.any { it.id == id }) { "No shortcut $id" }
                launched.add(id)
                JSONObject()
            }
            "location" -> JSONObject().also { fixes.add(payload) }
            else -> throw IllegalArgumentException("Unknown operation $operation")
        }
    }

    private fun available(value: Any?) = JSONObject().put("available", value != null).put("value", value ?: JSONObject.NULL)

    private fun snapshot(): JSONObject {
        val system = JSONObject()
            .put("hostname", hostname)
            .put("cpu", JSONObject().put("temperatureCelsius", available(cpuTemperatureCelsius)))
            .put("memory", JSONObject().put("usedBytes", memoryUsedBytes).put("totalBytes", memoryTotalBytes))
            .put("disk", available(disk?.let { JSONObject().put("usedBytes", it.first).put("totalBytes", it.second) }))
            .put("uptimeSeconds", uptimeSeconds)
            .put("headUnit", JSONObject().put("available", headUnit))
        val snapshot = JSONObject()
            .put("collectedAt", Instant.now().toString())
            .put("system", system)
            .put("statistics", statistics())
            .put("shortcuts", JSONArray(shortcuts.map { JSONObject().put("id", it.id).put("name", it.name).put("value", it.value) }))
        car?.let { values -> snapshot.put("car", JSONObject(values.mapValues { available(it.value) })) }
        return snapshot
    }

    // Distance along the received fixes; average and peak of the speeds of those that moved
    private fun statistics(): JSONObject {
        val metres = FloatArray(1)
        val distanceKm = fixes.zipWithNext { a, b ->
            Location.distanceBetween(a.getDouble("latitude"), a.getDouble("longitude"), b.getDouble("latitude"), b.getDouble("longitude"), metres)
            metres[0] / 1000.0
        }.sum()
        val speeds = fixes.map { it.optDouble("speedKph") }.filter { it > 0 }
        val lifetime = JSONObject()
            .put("trackedDistanceKm", distanceKm)
            .put("averageMovingSpeedKph", if (speeds.isEmpty()) JSONObject.NULL else speeds.average())
        val records = JSONObject().put("peakSpeedKph", speeds.maxOrNull() ?: JSONObject.NULL)
        return JSONObject().put("lifetime", lifetime).put("records", records)
    }
}
