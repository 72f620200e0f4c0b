// Stand-in for Google Play services' fused location provider (play-services-location): the real client talks to
// the Google Play services app, which no machine here has. Only the members CompanionRepository calls, handed on
// to Android's LocationManager.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

import com.google.android.gms.tasks.Task

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val intervalMillis: Long, val minUpdateDistanceMeters: Float) {
    // Android's LocationManager takes the interval as its minimum time, so the priority (GPS) and the minimum
    // update interval need no keeping.
    class Builder(priority: Int, private val intervalMillis: Long) {
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(millis: Long) = this

        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }

        fun build() = LocationRequest(intervalMillis, minUpdateDistanceMeters)
    }
}

class LocationResult(val lastLocation: Location?)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners.put(callback, listener)?.let(manager::removeUpdates)
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.intervalMillis, request.minUpdateDistanceMeters, listener, looper
        )
        return Task()
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let(manager::removeUpdates)
        return Task()
    }
}
