/*
 * Scans for a Bluetooth LE peripheral that advertises one service, connects to it and exchanges
 * newline-delimited JSON requests and responses with it. request() registers a deferred under a
 * random id, splits the line into chunks that wait in writes, and writeNext sends one chunk per
 * write callback. Indications on the TX characteristic collect in a buffer until a newline
 * arrives, and each whole response completes the deferred with the matching id. Every failure
 * closes the link and, unless disconnect() set stopped, schedules connect() again on the
 * main-thread handler.
 */
package cloud.norretec.picar

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONObject

class BleClient(private val context: Context) {
    companion object {
        /**
         * Used both as the scan filter and to look up the service after discovery.
         */
        val SERVICE_UUID: UUID = UUID.fromString("6c7a0001-7c6d-4f74-9bb0-c5a4e5efc001")
        val RX_UUID: UUID = UUID.fromString("6c7a0002-7c6d-4f74-9bb0-c5a4e5efc001")
        val TX_UUID: UUID = UUID.fromString("6c7a0003-7c6d-4f74-9bb0-c5a4e5efc001")
        /**
         * Standard Client Characteristic Configuration descriptor, written to turn indications on.
         */
        val CCC_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Moves from STOPPED through SCANNING and CONNECTING to CONNECTED, with DISCONNECTED while a
     * retry is scheduled.
     */
    val state = MutableStateFlow(ConnectionState.STOPPED)
    private val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
    private val incoming = StringBuilder()
    /**
     * Touched by coroutines in request() and by Bluetooth callbacks, hence a concurrent map.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    /**
     * Guarded by the BleClient monitor together with writeInProgress, which stays true while a
     * chunk awaits its write callback.
     */
    private val writes = ArrayDeque<ByteArray>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as one instance so removeCallbacks can cancel a scheduled retry.
     */
    private val reconnect = Runnable { connect() }
    // Scanning found nothing in time: stop and try again shortly
    private val restartScan: Runnable = Runnable {
        if (!stopped && state.value == ConnectionState.SCANNING) {
            bluetoothManager.adapter?.bluetoothLeScanner?.stopScan(scanCallback)
            scheduleReconnect(1_000)
        }
    }
    /**
     * Starts true, so scheduleReconnect does nothing before the first connect().
     */
    private var stopped = true
    private var gatt: BluetoothGatt? = null
    private var rx: BluetoothGattCharacteristic? = null
    private var writeInProgress = false

    fun connect() {
        stopped = false
        handler.removeCallbacks(reconnect)
        handler.removeCallbacks(restartScan)
        val adapter = bluetoothManager.adapter
        if (adapter == null) {
            state.value = ConnectionState.DISCONNECTED
            scheduleReconnect()
            return
        }
        // Stops an earlier scan first, because starting a second scan with the same callback is
        // rejected.
        adapter.bluetoothLeScanner?.stopScan(scanCallback)
        state.value = ConnectionState.SCANNING
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        adapter.bluetoothLeScanner?.startScan(
            listOf(filter),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback
        )
        // If nothing is found within 15 s, restartScan stops scanning and retries after 1 s.
        handler.postDelayed(restartScan, 15_000)
    }

    /**
     * Closing the client directly means no disconnect callback runs; open requests end through
     * their 20 s timeout.
     */
    fun disconnect() {
        stopped = true
        handler.removeCallbacks(reconnect)
        handler.removeCallbacks(restartScan)
        bluetoothManager.adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        gatt?.close()
        gatt = null
        rx = null
        resetWrites()
        state.value = ConnectionState.STOPPED
    }

    suspend fun request(operation: String, token: String?, payload: JSONObject = JSONObject()): JSONObject {
        val id = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<JSONObject>()
        // Registered before sending, so a fast response still finds its deferred.
        pending[id] = deferred
        val request = JSONObject().put("id", id).put("op", operation).put("payload", payload)
        if (token != null) request.put("token", token)

        enqueue("$request\n".toByteArray())
        try {
            return withTimeout(20_000) { deferred.await() }
        } catch (error: TimeoutCancellationException) {
            // A stalled link is dropped so that it reconnects
            handler.post { gatt?.disconnect() }
            throw error
        } finally {
            // Runs on success, error and timeout alike, so the map holds only waiting requests.
            pending.remove(id)
        }
    }

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The first matching device is taken; the scan and its retry timer end here.
            handler.removeCallbacks(restartScan)
            bluetoothManager.adapter.bluetoothLeScanner?.stopScan(this)
            state.value = ConnectionState.CONNECTING
            gatt?.close()
            // autoConnect false makes a direct connection attempt over LE transport.
            gatt = result.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        }

        override fun onScanFailed(errorCode: Int) {
            handler.removeCallbacks(restartScan)
            state.value = ConnectionState.DISCONNECTED
            scheduleReconnect()
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Any failed status or non-connected state counts as a drop. The field is cleared only
            // if it still refers to this client, so a late callback from an older connection
            // leaves a newer one alone.
            if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {
                rx = null
                incoming.setLength(0)
                gatt.close()
                if (this@BleClient.gatt == gatt) this@BleClient.gatt = null
                resetWrites()
                state.value = ConnectionState.DISCONNECTED
                scheduleReconnect()
                return
            }
            this@BleClient.gatt = gatt
            // If the MTU request cannot start, discovery begins at once; otherwise onMtuChanged
            // starts it whatever the outcome.
            if (!gatt.requestMtu(247)) gatt.discoverServices()
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            gatt.discoverServices()
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = gatt.getService(SERVICE_UUID)
            val rxCharacteristic = service?.getCharacteristic(RX_UUID)
            val txCharacteristic = service?.getCharacteristic(TX_UUID)
            val descriptor = txCharacteristic?.getDescriptor(CCC_UUID)
            // Disconnecting leads to onConnectionStateChange, which schedules the retry.
            if (status != BluetoothGatt.GATT_SUCCESS || rxCharacteristic == null || txCharacteristic == null || descriptor == null) {
                gatt.disconnect()
                return
            }

            rx = rxCharacteristic
            // This only enables local delivery; the peripheral also needs the descriptor write
            // below.
            if (!gatt.setCharacteristicNotification(txCharacteristic, true)) {
                gatt.disconnect()
                return
            }

            // Responses arrive as indications on the TX characteristic
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the call returns a status code; earlier versions return a
                // boolean.
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
            if (!started) gatt.disconnect()
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // CONNECTED is set only once indications are enabled, since responses could not arrive
            // before that.
            if (descriptor.uuid == CCC_UUID && status == BluetoothGatt.GATT_SUCCESS) {
                state.value = ConnectionState.CONNECTED
                // Requests made while the link was down wait in the queue until now
                synchronized(this@BleClient) {
                    if (!writeInProgress) {
                        writeInProgress = true
                        writeNext()
                    }
                }
            } else {
                gatt.disconnect()
            }
        }

        @Deprecated("Used on Android 12 and earlier")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            handleIncoming(@Suppress("DEPRECATION") characteristic.value)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            handleIncoming(value)
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Each completed chunk triggers the next; writeNext clears writeInProgress when the
            // queue is empty.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeNext()
            } else {
                synchronized(this@BleClient) { writeInProgress = false }
                gatt.disconnect()
            }
        }
    }

    // Responses are newline-delimited JSON, matched to requests by id. Bytes are kept one char each (Latin-1)
    // until a line is whole, so that a character split across two indications decodes whole.
    private fun handleIncoming(value: ByteArray) {
        // Latin-1 maps each byte to exactly one char, so the buffer keeps the raw bytes.
        incoming.append(String(value, Charsets.ISO_8859_1))
        while (incoming.contains("\n")) {
            val end = incoming.indexOf("\n")
            // The line's chars are turned back into its original bytes and decoded with the
            // default charset. For example, é arrives as 0xC3 0xA9. If those two bytes come in
            // separate indications, the first stays buffered as one char until the line is whole,
            // and the line then decodes to é.
            val line = String(incoming.substring(0, end).toByteArray(Charsets.ISO_8859_1))
            incoming.delete(0, end + 1)
            // Unparsable lines and ids that no longer wait are skipped, such as responses that
            // arrive after a timeout.
            val response = runCatching { JSONObject(line) }.getOrNull() ?: continue
            val deferred = pending.remove(response.optString("id")) ?: continue
            if (response.optBoolean("ok")) {
                deferred.complete(response.getJSONObject("data"))
            } else {
                // The fallback text applies only when error is missing or not an object; an error
                // object without message yields an empty message.
                val message = response.optJSONObject("error")?.optString("message") ?: "Bluetooth request failed"
                deferred.completeExceptionally(IllegalStateException(message))
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun enqueue(bytes: ByteArray) {
        synchronized(this) {
            // A 400-byte request becomes chunks of 180, 180 and 40 bytes, each under the 244-byte
            // payload a 247-byte MTU allows.
            bytes.asList().chunked(180).forEach { writes.add(it.toByteArray()) }
            // If a write is already outstanding, the onCharacteristicWrite chain will pick these
            // chunks up.
            if (!writeInProgress) {
                writeInProgress = true
                writeNext()
            }
        }
    }

    /**
     * Shares the BleClient monitor with the synchronized blocks. Called from enqueue,
     * onDescriptorWrite and onCharacteristicWrite.
     */
    @Synchronized
    @SuppressLint("MissingPermission")
    private fun writeNext() {
        val characteristic = rx
        val activeGatt = gatt
        // Without a ready link the chunks stay queued until onDescriptorWrite starts draining
        // them.
        if (characteristic == null || activeGatt == null) {
            writeInProgress = false
            return
        }
        // The chunk is removed before sending; if sending fails to start, the disconnect that
        // follows clears the rest of the queue anyway.
        val chunk = writes.removeFirstOrNull()
        if (chunk == null) {
            writeInProgress = false
            return
        }
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activeGatt.writeCharacteristic(
                characteristic,
                chunk,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            ) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            @Suppress("DEPRECATION")
            characteristic.value = chunk
            @Suppress("DEPRECATION")
            activeGatt.writeCharacteristic(characteristic)
        }
        if (!started) {
            writeInProgress = false
            activeGatt.disconnect()
        }
    }

    /**
     * Dropped chunks may belong to half-sent requests, whose deferreds then end by timeout.
     */
    private fun resetWrites() {
        synchronized(this) {
            writes.clear()
            writeInProgress = false
        }
    }

    private fun scheduleReconnect(delayMillis: Long = 3_000) {
        if (stopped) return
        // Replaces any scheduled retry, so at most one connect() is pending.
        handler.removeCallbacks(reconnect)
        handler.postDelayed(reconnect, delayMillis)
    }
}
