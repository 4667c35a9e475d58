/*
 * Tests Mission evidence: a live glasses capture that is verified, published, stopped, finalized
 * and committed, a stream failing during verification, finalization refused three ways, and a
 * phone video outside the limits. Results come from screen texts, the stub MissionApi and
 * [MISSION-LIVE] log lines, whose first word is the state entered. liveStatus returns the status
 * block once it begins with ERROR or READY TO COMMIT, and an empty string until then, which the
 * waits use as their signal.
 */
package com.obrotix.thrallvision.app.mission

import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.mission.MissionScreen.MARKET
import com.obrotix.thrallvision.app.mission.MissionScreen.tap
import com.obrotix.thrallvision.app.mission.MissionScreen.texts
import com.obrotix.thrallvision.app.mission.MissionScreen.waitFor
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import com.obrotix.thrallvision.stubs.MissionApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LiveCaptureEvidenceTest {
    private fun liveStatus(activity: MainActivity) = texts(activity).firstOrNull { it.startsWith("ERROR") || it.startsWith("READY TO COMMIT") }.orEmpty()

    /** What the stopped recording hands on: the server's capture session [id], finalized by the app. */
    private fun finalize(activity: MainActivity, seconds: Double, frames: Long, id: String = "live-${System.nanoTime()}") {
        // Registers the id as a live session of the market Mission, so finalizeLiveCapture finds
        // it. The nanoTime default gives each call a distinct id.
        MissionApi.liveSessions[id] = MissionApi.mission(MARKET)!!
        activity.missionController.finalizeLiveCapture(id, seconds, frames)
        waitFor(activity, "finalization") { liveStatus(activity).isNotEmpty() }
    }

    /** The glasses stream is verified, published while recording, stopped, finalized by the server and committed. */
    @Test
    fun liveCaptureFromTheGlassesIsPublishedFinalizedAndCommitted() {
        val activity = MissionScreen.launchToMissions(device = "Ray-Ban Meta Glasses")
        MissionScreen.open(activity, "Market street walkthrough")
        val shown = texts(activity)
        listOf("Source: Ray-Ban Meta Glasses", "🔴 START EVIDENCE CAPTURE", "📹 Phone Camera", "🎥 VIDEO\nTask: Video Observation\nRequired: 5.0–15.5s • Target: 8–10 sec")
            .forEach { assertTrue(it, it in shown) }

        tap(activity, "🔴 START EVIDENCE CAPTURE")
        waitFor(activity, "recording") { texts(activity).any { it.startsWith("RECORDING") } }
        val webrtc = activity.webrtcController
        assertEquals("Connected" to "Live", webrtc.currentState.peerState to webrtc.currentState.outboundVideo)
        val written = webrtc.realFramesWritten
        // When RECORDING shows, at least 15 real glasses frames have already been written to the
        // publish.
        assertTrue("$written", written >= 15)
        AndroidHost.idle(activity, 9_000)
        // More than 200 further frames in 9 s of scheduler time needs a rate above about 22 frames
        // per second.
        assertTrue(webrtc.realFramesWritten > written + 200)
        tap(activity, "⏹️ STOP EVIDENCE CAPTURE")
        waitFor(activity, "finalization") { liveStatus(activity).isNotEmpty() }
        assertEquals("Disabled", webrtc.currentState.transportMode)
        assertNull(MainActivity.activeStream)

        val recording = MissionApi.provisional.values.single()
        // The provisional recording's length follows the 9 s idle between start and stop, within
        // 0.2 s.
        assertTrue("${recording.seconds}", recording.seconds in 9.0..9.2)
        // The summary shows seconds to one decimal and the first 12 hex characters of the
        // recording's SHA-256.
        assertTrue(texts(activity).contains("Duration: %.1fs • Source: Live Stream Capture (Wearable) • SHA: ${MissionApi.sha256(recording.bytes).take(12)}...".format(recording.seconds)))
        tap(activity, " I confirm this live wearable video was captured for this Mission, and I choose to commit it as authoritative Mission evidence.")
        tap(activity, "📤 COMMIT EVIDENCE")
        waitFor(activity, "evidence supplied") { texts(activity).any { it.startsWith("✅ Evidence supplied") } }
        val evidence = MissionApi.mission(MARKET)!!.evidence!!
        assertEquals("LIVE_STREAM_CAPTURE", evidence.getString("acquisitionSource"))
        assertEquals(recording.seconds, evidence.getDouble("durationSeconds"), 0.001)
        assertTrue(texts(activity).any { it.contains("Evidence ID: ${evidence.getString("evidenceId")}\nSource: Live Stream Capture (Wearable)") })
        assertEquals(listOf("VERIFYING_FRAMES", "RECORDING", "FINALIZING", "READY_TO_COMMIT"), liveStates())
    }

    /** A glasses stream that stops before enough real frames reach the publish ends the capture in its stream failure. */
    @Test
    fun aGlassesStreamThatFailsBeforeRecordingShowsItsFailure() {
        // The stub glasses read this value, and the failure below reports DAT=3, the number after
        // @. The finally block clears it for later tests.
        System.setProperty("glasses.streamError", "THERMAL_HOT@3")
        try {
            val activity = MissionScreen.launchToMissions(device = "Ray-Ban Meta Glasses")
            MissionScreen.open(activity, "Market street walkthrough")
            tap(activity, "🔴 START EVIDENCE CAPTURE")
            waitFor(activity, "stream failure") { liveStatus(activity).isNotEmpty() }
            assertTrue(liveStatus(activity), liveStatus(activity).startsWith("ERROR\nReal-frame verification failed before recording.\n❌ STREAM FAILED\n\nReal frames were not confirmed (DAT=3, WebRTC="))
            // Verification failure goes from VERIFYING_FRAMES straight to ERROR, with no RECORDING
            // state and no provisional recording.
            assertEquals(listOf("VERIFYING_FRAMES", "ERROR"), liveStates())
            assertEquals("Disabled", activity.webrtcController.currentState.transportMode)
            assertTrue(MissionApi.provisional.isEmpty())
        } finally {
            System.clearProperty("glasses.streamError")
        }
    }

    private fun liveStates() = ShadowLog.getLogsForTag("ThrallVISION").map { it.msg }.filter { it.startsWith("[MISSION-LIVE] ") }
        .map { it.removePrefix("[MISSION-LIVE] ").substringBefore(' ') }

    @Test
    fun finalizationFailuresShowTheirStates() {
        val activity = MissionScreen.launchToMissions(device = "Ray-Ban Meta Glasses")
        MissionScreen.open(activity, "Market street walkthrough")

        finalize(activity, 3.0, 90)
        // 3.0 s is below the 5.0 s minimum, so the message repeats the Mission's required and
        // target ranges beside the recorded length.
        assertEquals("ERROR\nRecording length is outside this Mission's limits.\n❌ FINALIZATION FAILED\n\nRecording length is outside this Mission's limits.\nRecorded: 3.0s • Required: 5.0–15.5s • Target: 8–10 sec", liveStatus(activity))
        finalize(activity, 9.0, 0)
        // A valid 9 s length with zero frames fails with the NO_FRAMES code.
        assertEquals("ERROR\nNo frames were published for this capture.\nNO_FRAMES", liveStatus(activity))
        // Clearing the stub's issued tokens makes the next finalization fail authentication even
        // though its length and frame count are valid.
        Backend.tokens.clear()
        finalize(activity, 9.0, 270)
        assertEquals("ERROR\nAuthentication expired during finalization", liveStatus(activity))
        // None of the three failures leaves a provisional recording, and submit stays disabled.
        assertTrue(MissionApi.provisional.isEmpty())
        assertFalse(activity.missionController.submitButton.isEnabled)
    }

    @Test
    fun aVideoWhoseAnswerDoesNotMatchTheMissionLimitsIsNotTakenAsSupplied() {
        val activity = MissionScreen.launchToMissions()
        MissionScreen.open(activity, "Market street walkthrough")
        // The stub camera records 3 s, below the Mission's 5.0 s minimum.
        AndroidHost.videoSeconds = 3.0
        tap(activity, "🎥 RECORD MISSION VIDEO")
        waitFor(activity, "captured video") { texts(activity).any { it.startsWith("Captured ") } }
        tap(activity, " I choose to share this video recording as Mission evidence with the commissioner.")
        tap(activity, "Submit Evidence")
        waitFor(activity, "receipt check") { "Reopen Mission to inspect submission" in texts(activity) }
        assertTrue(texts(activity).contains("Submission outcome is unconfirmed. Reopen this Mission to inspect its saved receipt before retrying."))
        // The server keeps the 3 s evidence, yet no ✅ line appears; the app asks for the receipt
        // to be inspected instead.
        assertEquals(3.0, MissionApi.mission(MARKET)!!.evidence!!.getDouble("durationSeconds"), 0.001)
        assertNull(texts(activity).firstOrNull { it.startsWith("✅") })
    }
}
