package com.obrotix.thrallvision.app.telemetry

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import com.obrotix.thrallvision.app.SignalRManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Runs while a See'er streams: every 5 s it sends the phone's latest location fix through the hub
 * (GPS position, and a telemetry line for the streamed session named by the "session_id" extra).
 */
class TelemetryLocationService : Service() {

    private val serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    private var sessionId: String? = null
    private var telemetryJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sessionId = intent?.getStringExtra("session_id") ?: sessionId
        // A repeated start keeps the running loop, which picks up the new session id.
        startLocationTelemetry()
        // If the process is killed, the system recreates the service and calls this again with a
        // null intent.
        return START_STICKY
    }

    private fun startLocationTelemetry() {
        if (telemetryJob?.isActive == true) return
        telemetryJob = serviceScope.launch {
            while (isActive) {
                lastKnownLocation()?.let { sendTelemetryToBackend(it) }
                delay(5000) // Sends telemetry every 5 seconds
            }
        }
    }

    /** The freshest fix of the GPS or network provider; null without a fix or the location permission. */
    private fun lastKnownLocation(): Location? = runCatching {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    }.getOrNull()

    private suspend fun sendTelemetryToBackend(location: Location) {
        val signalRManager = hub ?: return
        val partyId = getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE).getLong("party_id", 0L)
        signalRManager.sendGpsLocation(location.latitude, location.longitude, partyId, location.accuracy.toDouble(), location.time, location.provider ?: "unknown")
        sessionId?.let {
            signalRManager.sendTelemetry(it, JSONObject().put("latitude", location.latitude).put("longitude", location.longitude)
                .put("accuracyMeters", location.accuracy.toDouble()).put("timestamp", location.time).toString())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the parent job stops the loop in serviceScope at its next delay.
        serviceJob.cancel()
    }

    companion object {
        /** The hub the fixes go through; MainActivity sets it before starting the service. */
        @Volatile
        var hub: SignalRManager? = null
    }
}
