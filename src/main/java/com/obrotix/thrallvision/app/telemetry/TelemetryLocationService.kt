package com.obrotix.thrallvision.app.telemetry

import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TelemetryLocationService : Service() {

    private val serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start command launches a new loop, so repeated starts run several loops at once.
        startLocationTelemetry()
        // If the process is killed, the system recreates the service and calls this again with a
        // null intent.
        return START_STICKY
    }

    private fun startLocationTelemetry() {
        serviceScope.launch {
            while (isActive) {
                val currentLat = 37.7749 // Static coordinate
                val currentLon = -122.4194
                sendTelemetryToBackend(currentLat, currentLon)
                delay(5000) // Sends telemetry every 5 seconds
            }
        }
    }

    private suspend fun sendTelemetryToBackend(lat: Double, lon: Double) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the parent job stops every loop in serviceScope at its next delay.
        serviceJob.cancel()
    }
}
