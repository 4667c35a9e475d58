/*
 * Extension functions on MissionFulfillmentController that run a live capture from the glasses.
 * toggleLiveCapture either starts or stops a capture, or ignores the tap, depending on
 * liveCaptureState. startLiveCapture asks the server for a stream session, starts the glasses and
 * the WebRTC publish, and waits for real frames before it counts as recording. stopLiveCapture
 * reads the elapsed time and the published frame count, then passes them to finalizeLiveCapture.
 * Only liveStreamSessionId and liveRecordingStartedAtMs link a start to its stop, and the stop
 * does nothing unless a session id is set.
 */
package com.obrotix.thrallvision.app.mission

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.ThrallVisionFrame
import com.obrotix.thrallvision.app.ThrallVisionFrameSink
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Real frames the WebRTC publish must have written before the live capture counts as recording. */
private const val REAL_FRAMES_REQUIRED = 15L

/**
 * Starts or stops the live capture of the glasses stream for a VIDEO mission (the primary capture
 * button while the source is LIVE_STREAM_CAPTURE).
 */
internal fun MissionFulfillmentController.toggleLiveCapture() {
    // IDLE, ERROR, READY_TO_COMMIT and FINALIZATION_PENDING all start a new capture. Only
    // RECORDING stops one.
    when (liveCaptureState) {
        MissionFulfillmentController.LiveCaptureState.RECORDING -> stopLiveCapture()
        // Taps are ignored while frames are being checked or a finalization is in flight, so one
        // session can't be started or stopped twice.
        MissionFulfillmentController.LiveCaptureState.VERIFYING_FRAMES, MissionFulfillmentController.LiveCaptureState.FINALIZING -> Unit
        else -> startLiveCapture()
    }
}

/**
 * Opens a capture session on the server, publishes the glasses frames over WebRTC and records once
 * real frames reach the publish; stops by itself at the mission's auto-stop threshold.
 */
private fun MissionFulfillmentController.startLiveCapture() {
    val context = coordinator.activeContext ?: return
    val token = activity.authenticatedTokenOrNull() ?: return showSubmitActiveEvidenceTokenRequired()
    startLiveCaptureVerifyingFrames(this)
    // Counts frames arriving from the glasses apart from frames reaching WebRTC. A failure can
    // then say whether the glasses sent nothing or their frames never reached the publish.
    val glassesFrames = AtomicLong()
    val counter = object : ThrallVisionFrameSink {
        override fun onFrame(frame: ThrallVisionFrame) { glassesFrames.incrementAndGet() }
    }
    // The counter is registered before the coroutine starts, and the finally at the end of the
    // coroutine removes it on every exit path.
    activity.frameSinks += counter
    activity.lifecycleScope.launch {
        try {
            val session = withContext(Dispatchers.IO) {
                activity.httpClient.newCall(Request.Builder()
                    .url("${activity.missionApiOrigin()}/api/v1/mission-fulfillment/${context.missionId}/tasks/${context.taskId}/live-captures")
                    .header("Authorization", "Bearer $token").post(ByteArray(0).toRequestBody()).build()).execute().use {
                    // A refusal throws IllegalStateException, and the catch below reports it
                    // through startLiveCaptureStartFailed.
                    check(it.isSuccessful) { "Live capture session refused (HTTP ${it.code})" }
                    JSONObject(it.body!!.string())
                }
            }
            val sessionId = session.getString("streamSessionId")
            activity.startedGlassesSession() ?: return@launch startLiveCaptureStreamFailed(this@startLiveCapture, "The glasses session did not start.")
            if (MainActivity.activeStream == null) activity.startVideoFrames {}
            beginLiveCaptureRecording(session.getString("signalingUrl"), sessionId)
            // Polls every 200 ms for up to 10 s until the publish has written 15 real frames.
            val deadline = SystemClock.elapsedRealtime() + 10_000
            while (activity.webrtcController.realFramesWritten < REAL_FRAMES_REQUIRED && SystemClock.elapsedRealtime() < deadline) delay(200)
            val written = activity.webrtcController.realFramesWritten
            if (written < REAL_FRAMES_REQUIRED) {
                activity.webrtcController.stopTransport()
                stopLiveCaptureCompleted(this@startLiveCapture)
                // Zero glasses frames is reported as a stream failure. Otherwise both counts are
                // reported, for example 40 glasses frames but only 3 written.
                if (glassesFrames.get() == 0L) startLiveCaptureStreamFailed(this@startLiveCapture, "No frames arrived from the glasses.")
                else startLiveCaptureRealFramesFailed(this@startLiveCapture, glassesFrames.get(), written)
                return@launch
            }
            // Setting the session id here, only after enough frames arrived, is what lets
            // stopLiveCapture act.
            liveStreamSessionId = sessionId
            liveRecordingStartedAtMs = SystemClock.elapsedRealtime()
            startLiveCaptureRecordingStarted(this@startLiveCapture, sessionId)
            // An auto-stop threshold of 90 seconds gives a delay of 90,000 ms.
            delay((context.durationConstraints.autoStopThresholdSeconds * 1000).toLong())
            // Stops only if this same session is still recording. A manual stop already cleared
            // the id, and a newer capture has a different one.
            if (liveStreamSessionId == sessionId) stopLiveCapture()
        } catch (e: Exception) {
            startLiveCaptureStartFailed(this@startLiveCapture, e)
        } finally {
            activity.frameSinks -= counter
        }
    }
}

/** Stops the publish and the glasses capture, then has the server finalize what was recorded. */
private fun MissionFulfillmentController.stopLiveCapture() {
    // No recording session means there is nothing to stop.
    val sessionId = liveStreamSessionId ?: return
    // Example: a recording started 12,500 ms ago gives 12.5 seconds.
    val elapsedSec = (SystemClock.elapsedRealtime() - liveRecordingStartedAtMs) / 1000.0
    // The frame count is read before stopTransport so it reflects what was published.
    val frames = activity.webrtcController.realFramesWritten
    // Cleared before stopping, so the pending auto-stop check in startLiveCapture no longer
    // matches and won't stop a second time.
    liveStreamSessionId = null
    activity.webrtcController.stopTransport()
    stopLiveCaptureCompleted(this)
    finalizeLiveCapture(sessionId, elapsedSec, frames)
}
