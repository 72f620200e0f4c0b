package cloud.norretec.picar

enum class ConnectionState { STOPPED, DISCONNECTED, SCANNING, CONNECTING, CONNECTED }

data class CompanionUiState(
    val paired: Boolean = false,
    val connection: ConnectionState = ConnectionState.STOPPED,
    val snapshot: Snapshot? = null,
    val error: String? = null,
    val launchingShortcutId: Int? = null,
)

data class Snapshot(
    val collectedAt: String,
    val system: SystemSummary,
    val car: CarSummary,
    val shortcuts: List<Shortcut>,
)

data class SystemSummary(
    val host: String,
    val cpuTemperatureCelsius: Double?,
    val memoryUsedPercent: Int,
    val diskUsedPercent: Int?,
    val uptimeSeconds: Long,
    val headUnitAvailable: Boolean,
)

data class CarSummary(
    val speedKph: Double?,
    val gear: String?,
    val steeringWheelAngleDegrees: Double?,
    val batteryPercent: Double?,
    val rangeKm: Double?,
    val batteryVoltage: Double?,
    val totalConsumptionKwh: Double?,
    val trackedDistanceKm: Double,
    val averageMovingSpeedKph: Double?,
    val peakSpeedKph: Double?,
)

data class Shortcut(val id: Int, val name: String, val value: String)
