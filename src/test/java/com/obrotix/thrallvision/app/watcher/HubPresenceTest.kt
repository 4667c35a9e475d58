/*
 * Checks that a streaming See'er is present on the server hubs. The first test grants location,
 * seeds a GPS fix, signs in party 4101, picks the See'er role and starts hub presence for session
 * s-live. Robolectric only records the services an app starts, so the test builds and runs
 * TelemetryLocationService itself from the recorded Intent. A Peer for 4102 joins the telemetry
 * session as a watcher to receive telemetry. The See'er's record in WatcherState and the Backend
 * connection groups are then checked, and stopping presence must undo them. The second test races
 * a SignalRManager connect against an immediate disconnect.
 */
package com.obrotix.thrallvision.app.watcher

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.obrotix.thrallvision.app.ApiOrigin
import com.obrotix.thrallvision.app.SignalRManager
import com.obrotix.thrallvision.app.telemetry.TelemetryLocationService
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import com.obrotix.thrallvision.stubs.WatcherState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A streaming See'er's session, host group, availability, location telemetry, visibility and Super-Watcher readiness reach the hub. */
@RunWith(RobolectricTestRunner::class)
class HubPresenceTest {
    @Test
    fun streamingSeeErIsPresentOnTheHub() {
        val activity = AndroidHost.launch()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.2672; longitude = -97.7431; accuracy = 6f; time = System.currentTimeMillis() }
        // The last known GPS fix; the test expects these coordinates and the 6 m accuracy to reach
        // the hub.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        signIn(activity, 4101)
        activity.onJourneyDestinationSelected("Seeer")
        // The watcher peer joins the same session that is started below, so it can receive the
        // See'er's telemetry.
        val watcher = Peer(4102).apply { invoke(telemetry, "JoinSession", "s-live", "Watcher"); listen(telemetry, "ReceiveTelemetry", 2) }

        activity.startSeeerHubPresence("s-live")
        // Android runs the service the app started.
        val started = shadowOf(app).nextStartedService
        assertEquals(TelemetryLocationService::class.java.name, started.component?.className)
        // Builds the service from the exact Intent the app sent, then runs onCreate and
        // onStartCommand with startId 1.
        val service = Robolectric.buildService(TelemetryLocationService::class.java, started).create().startCommand(0, 1)

        // A function, so each assertion reads the record as it is at that moment.
        val seeer = { WatcherState.seeers.getValue(4101) }
        waitFor(activity, "GPS from the service") { WatcherState.seeers[4101]?.located == true }
        assertEquals(30.2672 to -97.7431, seeer().latitude to seeer().longitude)
        assertTrue(seeer().casting && seeer().available && seeer().sessionId == "s-live")
        assertEquals("s-live", WatcherState.availability.single().getString("sessionId"))
        // Membership in host:s-live on the livelinkhub connection shows the See'er joined as the
        // session's host.
        assertTrue(Backend.connections("livelinkhub", 4101).any { "host:s-live" in it.groups })
        // Argument 2 of the received call holds the telemetry JSON.
        val telemetry = JSONObject(watcher.next(activity, "ReceiveTelemetry")[2]!!)
        assertEquals(6.0, telemetry.getDouble("accuracyMeters"), 0.01)

        // A switch toggles on a click though it has no click listener, so tap() reports no listener ran.
        AndroidHost.tap(activity, "Public stream")
        waitFor(activity, "stream made private") { !seeer().isPublic }
        AndroidHost.tap(activity, "Super-Watcher ready")
        waitFor(activity, "readiness reported") { WatcherState.readiness[4101]?.optBoolean("enabled") == true }
        // appVisible must be true while the activity is in front.
        assertTrue(WatcherState.readiness.getValue(4101).getBoolean("appVisible"))

        activity.stopSeeerHubPresence()
        assertEquals(TelemetryLocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The test destroys the service by hand, just as it started it by hand.
        service.destroy()
        waitFor(activity, "stream left") { !seeer().casting && Backend.connections("livelinkhub", 4101).none { "host:s-live" in it.groups } }
        // Stopping must also remove the telemetryhub connection from the session group.
        assertFalse(Backend.connections("telemetryhub", 4101).any { "session:s-live" in it.groups })
        watcher.close()
    }

    /** A disconnect while the telemetry hub is still connecting leaves no connection on the hub. */
    @Test
    fun disconnectWhileConnectingLeavesNoHubConnection() {
        val activity = AndroidHost.launch()
        // The constructor's callback is left empty; only the connection lifecycle is under test.
        val hub = SignalRManager {}
        var started: Boolean? = null
        hub.connect(ApiOrigin.configured, 4101, "Seeer", Backend.issueAccessToken(4101).value) { started = it }
        hub.disconnect()
        // disconnect comes before connect reports back. The test waits for that report whatever it
        // says, then expects no telemetryhub connection left for 4101.
        waitFor(activity, "the detached start to finish") { started != null }
        waitFor(activity, "the detached connection closed", 3_000) { Backend.connections("telemetryhub", 4101).isEmpty() }
    }
}
