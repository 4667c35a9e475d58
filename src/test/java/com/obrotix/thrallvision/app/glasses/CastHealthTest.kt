package com.obrotix.thrallvision.app.glasses

import android.widget.Button
import com.meta.wearable.dat.camera.types.StreamError
import com.meta.wearable.dat.core.types.ThermalLevel
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.GlassesBackend
import com.obrotix.thrallvision.stubs.GlassesStandIn
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Stream health (stream errors, closed stream, thermal level) sample capture and the 15 s proof run. */
@RunWith(RobolectricTestRunner::class)
class CastHealthTest {
    private fun casting(): MainActivity {
        val activity = GlassesDriver.launchSignedIn()
        GlassesDriver.shareMyViewWith(activity, "${GlassesStandIn.NAME} (Connected)")
        startCast(activity)
        return activity
    }

    private fun startCast(activity: MainActivity) {
        GlassesDriver.tap(activity, "Start Live ThrallCast")
        // More than two frames counts as a running cast. waitUntil idles 100 ms per loop and fails
        // after 20 s with the last 40 log lines.
        GlassesDriver.waitUntil(activity, "the cast") { activity.frameCount > 2 }
    }

    @Test
    fun streamErrorsAreLoggedRestartOrStopTheCast() {
        val activity = casting()
        val stream = MainActivity.activeStream
        GlassesStandIn.emitStreamError(StreamError.BATTERY_LOW)
        AndroidHost.idle(activity, 1_000)
        // The stream is the same instance: a low-battery error is only recorded in
        // latestStreamError.
        assertSame(stream, MainActivity.activeStream)
        assertEquals(StreamError.BATTERY_LOW, MainActivity.latestStreamError)

        GlassesStandIn.emitStreamError(StreamError.CRITICAL_STREAM_ERROR)
        AndroidHost.idle(activity, 1_000)
        val restarted = MainActivity.activeStream
        assertNotNull(restarted)
        // A critical stream error swaps in a new stream instead of ending the session. The frame
        // count rising over a further 500 ms shows the replacement delivers frames.
        assertNotSame(stream, restarted)
        val frames = activity.frameCount
        AndroidHost.idle(activity, 500)
        assertTrue(activity.frameCount > frames)

        GlassesStandIn.emitStreamError(StreamError.THERMAL_HOT)
        AndroidHost.idle(activity, 500)
        assertEquals("Stream stopped by glasses: Overheating (THERMAL_HOT)", ShadowToast.getTextOfLatestToast())
        // Overheating is terminal: stream and session are both cleared, and the error is kept
        // apart in terminalStreamError.
        assertNull(MainActivity.activeStream)
        assertNull(MainActivity.activeSession)
        assertEquals(StreamError.THERMAL_HOT, MainActivity.terminalStreamError)
    }

    @Test
    fun closedStreamAndCriticalThermalLevelEndTheCast() {
        val activity = casting()
        GlassesStandIn.endStream()
        AndroidHost.idle(activity, 500)
        // A closed stream state triggers a full cleanup, which the log identifies by its reason.
        assertTrue(GlassesDriver.appLog().contains("[NATIVE-PROOF] cleanupFull reason=stream state closed flow"))
        assertNull(MainActivity.activeSession)

        // A second cast on the same activity shows the cleanup left it able to start again.
        startCast(activity)
        GlassesStandIn.raiseThermal(ThermalLevel.CRITICAL)
        AndroidHost.idle(activity, 500)
        assertEquals("Thermal High! Cool down glasses to prevent shutdown.", ShadowToast.getTextOfLatestToast())
        assertNull(MainActivity.activeStream)
        assertNull(MainActivity.activeSession)
        // Backend sessions end over the network, so real time must pass. Every session, the first
        // cast's included, needs an endTime.
        GlassesDriver.waitUntil(activity, "the backend sessions to end") { GlassesBackend.sessions.values.all { it.endTime != null } }
    }

    /** The drawer's Diagnostics part holds these buttons (the navigation area shows it). */
    private fun diagnostic(activity: MainActivity, label: String) =
        activity.diagnosticViews.single { (it as? Button)?.text == label }.performClick()

    @Test
    fun sampleStopsAfterThreeFramesAndProofRunStopsAfter15sWithDiagnostics() {
        val activity = GlassesDriver.launchSignedIn()
        GlassesDriver.shareMyViewWith(activity, "${GlassesStandIn.NAME} (Connected)")
        diagnostic(activity, "Capture 3-frame sample")
        GlassesDriver.waitUntil(activity, "the sample") { GlassesDriver.appLog().contains("[NATIVE-PROOF] Sample mode captured 3 frames. Stopping sample stream.") }
        // Exactly three per-frame sample lines are logged, so the sample stops itself at three
        // frames.
        assertEquals(3, GlassesDriver.appLog().count { it.startsWith("[NATIVE-PROOF] sample frame ") })
        assertNull(MainActivity.activeSession)
        // The sample opens no backend session and leaves no active one.
        assertTrue(GlassesBackend.sessions.isEmpty())

        diagnostic(activity, "15 s proof run")
        GlassesDriver.waitUntil(activity, "the proof run's stream") { MainActivity.activeStream != null }
        GlassesDriver.waitUntil(activity, "the auto-stop") { MainActivity.activeSession == null }
        val line = GlassesDriver.appLog().single { it.startsWith("[DIAGNOSTICS] 15s auto-stop complete: exported to ") }
        val report = JSONObject(File(line.substringAfter("exported to ")).readText())
        // The report's path is taken from the log line. All three flags must be true, and more
        // than 30 frames must be counted over the run.
        assertEquals(listOf(true, true, true), listOf("streamCleared", "sessionCleared", "autoStopped").map(report::getBoolean))
        assertTrue(report.getInt("frames") > 30)
        assertTrue(GlassesDriver.appLog().any { it.startsWith("[FRAME-STATS] Frames: ") })
    }
}
