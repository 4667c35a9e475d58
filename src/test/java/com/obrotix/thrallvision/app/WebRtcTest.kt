/*
 * Pushes frames through MainActivity's frameSinks into the WebRTC controller and checks the
 * results: frames offered and written, the one-second sender and cadence logs, and the final
 * report. It also checks the sign-in gate, watcher playback into the remote renderer, and decoder
 * shutdown on an early stop. Further tests cover I420 and NV21 plane layout, the armed real-frame
 * proof and metadata sinks, synthetic frames and the sample-hash probe. Timing checks poll real
 * time with Thread.sleep, because the stats tick and the decoder do not run on the Robolectric
 * looper.
 */
package com.obrotix.thrallvision.app

import android.widget.Button
import android.widget.FrameLayout
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import io.antmedia.webrtcandroidframework.api.IWebRTCClient
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame

/** Through MainActivity, frames enter frameSinks as logFrame hands them on. */
@RunWith(RobolectricTestRunner::class)
class WebRtcTest {
    /**
     * By default a 64x48 frame holds 64*48*3/2 = 4608 bytes, the size of a YUV 4:2:0 frame. The
     * fill depends on seq, so each frame's bytes differ.
     */
    private fun frame(seq: Int, w: Int = 64, h: Int = 48, bytes: ByteArray = ByteArray(w * h * 3 / 2) { (it * 7 + seq).toByte() }) =
        ThrallVisionFrame(seq * 33_333L, w, h, "YUV420_888", bytes.size, seq, 0L, false, bytes, captureFrameId = seq + 1L)

    /**
     * Hands the frame to every registered sink in order.
     */
    private fun MainActivity.glassesFrame(frame: ThrallVisionFrame) = frameSinks.forEach { it.onFrame(frame) }
    /**
     * Assumes that every diagnostic view is a Button and clicks the first one with the given
     * label.
     */
    private fun MainActivity.tapDiagnostic(label: String) = diagnosticViews.first { (it as Button).text == label }.performClick()
    private fun logs(tag: String = "ThrallVISION") = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun publishSendsGlassesFramesWithSenderStatsCadenceAndFinalReport() {
        val activity = AndroidHost.launch()
        val webrtc = activity.webrtcController
        activity.glassesFrame(frame(0))
        // Before any transport has started, frames are not offered to WebRTC.
        assertEquals(0L, webrtc.realFramesOffered)

        val token = Backend.issueAccessToken(4101)
        // Publishing starts only with a saved session; the next test shows the refusal without
        // one.
        activity.secureSessionStore.saveTokenPair(token.value, Backend.issueRefreshToken(4101), token.expiresAtMs)
        webrtc.updateSignalingUrl("wss://media.example.com/LiveApp/websocket")
        webrtc.updateSessionCode("SESSION42")
        activity.startAuthenticatedWebRtcTransport(false, false, false)
        AndroidHost.idle(activity, 500)
        assertEquals("Final WebRTC serverUrl is: wss://media.example.com/LiveApp/websocket", logs("ANTMEDIA_DEBUG").last())
        assertEquals("Connected" to "Live", webrtc.currentState.peerState to webrtc.currentState.outboundVideo)

        repeat(30) { activity.glassesFrame(frame(it)) }
        // All 30 frames are written once the transport is live.
        assertEquals(30L, webrtc.realFramesWritten)
        // The 1 s stats tick runs in real time: wait for the first line that has seen the 30 frames.
        fun sentAll() = logs().any { line -> line.startsWith("[WEBRTC_SENDER_1S]") && (Regex("fSent=(\\d+)").find(line)?.groupValues?.get(1)?.toInt() ?: 0) >= 30 }
        // Waits at most 50 × 100 ms = 5 s.
        repeat(50) { if (!sentAll()) Thread.sleep(100) }
        assertTrue(logs().filter { it.startsWith("[WEBRTC_SENDER_1S]") }.toString(), sentAll())
        assertTrue(logs().last { it.startsWith("[LIVE_CADENCE_1S]") }.contains("WEBRTC: tot=30(+"))

        webrtc.stopTransport()
        AndroidHost.idle(activity, 100)
        val report = logs().last { it.startsWith("[LIVE_CADENCE_FINAL] =") }
        // The regex accepts 30 through 99, or any number of three or more digits, so it means at
        // least 30 frames sent.
        assertTrue(report, report.contains("5.WEBRTC_WRITTEN: count=30,") && Regex("framesSent: ([3-9]\\d|\\d{3,})").containsMatchIn(report))
        assertEquals("Disabled", webrtc.currentState.transportMode)
    }

    @Test
    fun transportStartsOnlyForASignedInUser() {
        val activity = AndroidHost.launch()
        activity.webrtcController.updateSessionCode("SESSION42")
        // No session was saved, so the start is refused and the transport stays disabled.
        activity.startAuthenticatedWebRtcTransport(false, true, false)
        AndroidHost.idle(activity, 500)
        assertTrue(logs().contains("[WEBRTC] Not signed in; transport not started"))
        assertEquals("Disabled", activity.webrtcController.currentState.transportMode)
    }

    @Test
    fun watcherPlaysTheSessionIntoTheAttachedRemoteRenderer() {
        val activity = AndroidHost.launch()
        val container = FrameLayout(activity)
        activity.attachRemoteVideoRenderer(container)
        // Attaching twice to the same container must still leave exactly one child.
        activity.attachRemoteVideoRenderer(container)
        assertEquals(1, container.childCount)
        assertSame(container.getChildAt(0), activity.webrtcController.remoteVideoRenderer)

        activity.webrtcController.updateSignalingUrl("ws://localhost:5080/WebRTCAppEE/websocket")
        activity.webrtcController.updateSessionCode("SESSION42")
        // In watcher mode the session code is played as the stream name.
        activity.webrtcController.startTransport(isWatcherMode = true)
        AndroidHost.idle(activity, 500)
        assertEquals("Final WebRTC serverUrl is: ws://localhost:5080/WebRTCAppEE/websocket", logs("ANTMEDIA_DEBUG").last())
        assertTrue(logs().contains("Play started successfully for stream: SESSION42"))
        assertEquals("Live", activity.webrtcController.currentState.outboundVideo)
        activity.webrtcController.stopTransport()
    }

    /** Compressed frames all reach the decoder; a stop before the socket connected ends the decoder and the client. */
    @Test
    fun stopBeforeTheSocketConnectsEndsTheDecoderAndTheClient() {
        val decoded = AtomicInteger()
        // Registers an HEVC decoder whose callback counts the frames it is handed.
        ShadowMediaCodec.addDecoder("video/hevc", ShadowMediaCodec.CodecConfig(8192, 8192) { _, _ -> decoded.incrementAndGet() })
        val activity = AndroidHost.launch()
        val webrtc = activity.webrtcController
        // The open client count before starting. After the stop, the count must be back to this
        // value.
        val open = IWebRTCClient.connected.size
        webrtc.updateSessionCode("SESSION42")
        // No signaling URL is set here, and the stop below comes before any socket connects.
        webrtc.startTransport()
        // A burst of compressed frames, as after a key frame: the decoder gets every one.
        repeat(10) { webrtc.submitRealFrame(frame(it).copy(format = "HEVC", isCompressed = true)) }
        // Waits at most 5 s for all 10 frames to reach the decoder.
        repeat(50) { if (decoded.get() < 10) Thread.sleep(100) }
        assertEquals(10, decoded.get())
        webrtc.stopTransport()
        // Removes the registered decoder so later tests do not see it.
        ShadowMediaCodec.clearCodecs()
        assertEquals(open, IWebRTCClient.connected.size)
        // No thread may still be running decoder code after the stop.
        assertFalse(Thread.getAllStackTraces().values.any { stack -> stack.any { "HevcDecoder" in it.className } })
    }

    @Test
    fun publishedI420AndNv21FramesReachTheEncoderAsTheirI420Planes() {
        val activity = AndroidHost.launch()
        val webrtc = activity.webrtcController
        val planes = mutableListOf<List<ByteArray>>()
        webrtc.localVideoRenderer = object : SurfaceViewRenderer(activity) {
            override fun onFrame(frame: VideoFrame) {
                val i420 = frame.buffer.toI420()
                // Chroma planes are rounded up to half the size: for 5x3 that gives 3 × 2 = 6
                // bytes each.
                val chroma = (i420.width + 1) / 2 * ((i420.height + 1) / 2)
                planes += listOf(i420.width * i420.height to i420.dataY, chroma to i420.dataU, chroma to i420.dataV)
                    .map { (size, plane) -> ByteArray(size).also { plane.get(it) } }
            }
        }
        // Turned off so that planes[0] and planes[1] are the two frames this test sends.
        webrtc.enableWarmupTicker = false
        webrtc.updateSessionCode("SESSION42")
        webrtc.startTransport()
        AndroidHost.idle(activity, 500)

        // A 5x3 I420 frame (Y 15, U 3x2, V 3x2) two bytes short: the missing V bytes are zero.
        activity.glassesFrame(frame(1, 5, 3, ByteArray(25) { (it + 1).toByte() }))
        assertEquals(listOf((1..15).toList(), (16..21).toList(), listOf(22, 23, 24, 25, 0, 0)), planes[0].map { p -> p.map { it.toInt() } })
        // NV21 4x2: Y, then V,U pairs.
        webrtc.submitRealNV21Frame(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 90, 91, 92, 93), 4, 2, 0L)
        // U takes the second byte of each pair (91, 93), and V takes the first (90, 92).
        assertEquals(listOf((1..8).toList(), listOf(91, 93), listOf(90, 92)), planes[1].map { p -> p.map { it.toInt() } })
        webrtc.stopTransport()
    }

    @Test
    fun armedProofSinkPassesAfterThirtyRealFramesAndMetadataSinkLogs() {
        val activity = AndroidHost.launch()
        activity.tapDiagnostic("Arm real-frame proof")
        activity.tapDiagnostic("Arm frame metadata log")
        // The proof sink rejects a compressed frame, which is counted as rejected=1.
        activity.glassesFrame(frame(0).copy(isCompressed = true))
        repeat(29) { activity.glassesFrame(frame(it + 1)) }
        // 29 accepted frames are one short of the 30 that PASS needs.
        assertFalse(logs().contains("[WEBRTC-REAL-FRAME-PROOF] PASS"))
        activity.glassesFrame(frame(30))
        assertTrue(logs().contains("[WEBRTC-REAL-FRAME-PROOF] PASS"))
        assertTrue(logs().contains("  attempted=31 accepted=30 rejected=1 conversionFailures=0"))
        // The metadata sink counts every frame, the compressed one included, so it reaches 31 at
        // seq 30.
        assertTrue(logs().any { it.startsWith("[NATIVE-PROOF] [METADATA-SINK] frame count=31 seq=30 ") })
    }

    @Test
    fun syntheticTestPublishesSyntheticFrames() {
        val activity = AndroidHost.launch()
        val webrtc = activity.webrtcController
        webrtc.enableWarmupTicker = false
        webrtc.updateSessionCode("SESSION42")
        activity.tapDiagnostic("Publish synthetic test frames")
        AndroidHost.idle(activity, 500)
        // Gives the synthetic frames real time to be produced before the stop.
        Thread.sleep(300)
        activity.tapDiagnostic("Stop WebRTC")
        assertTrue(webrtc.realFramesWritten > 0)
        assertTrue(logs().any { it.contains("format=YUV420_888_SYNTHETIC") })
    }

    @Test
    fun armedProbeComputesItsResultFromTheNextRealFrame() {
        val activity = AndroidHost.launch()
        activity.tapDiagnostic("Probe: sample hash")
        // Without a frame yet, there is no active preview, so the probe is blocked.
        assertTrue(logs().contains("WEBRTC REAL FRAME SAMPLE PROBE BLOCKED reason=no-active-preview"))

        // A frame first makes the preview active; the probe armed after it captures the next
        // frame.
        activity.glassesFrame(frame(0))
        activity.tapDiagnostic("Probe: sample hash")
        val probed = frame(1)
        activity.glassesFrame(probed)
        // A later frame must not produce a second capture, so only frame 1 is reported.
        activity.glassesFrame(frame(2))
        // The expected hash is SHA-256 over the first 32 bytes of the probed frame, written as
        // lowercase hex.
        val hash = MessageDigest.getInstance("SHA-256").digest(probed.bufferBytes.copyOf(32)).joinToString("") { "%02x".format(it) }
        // frameBufferSize is the 4608 bytes of a 64x48 frame.
        assertEquals(listOf("frameIndex=1 width=64 height=48 format=YUV sampleByteCount=32 frameBufferSize=4608 sampleHash=$hash"),
            logs().filter { it.startsWith("WEBRTC REAL FRAME SAMPLE PROBE CAPTURED") }.map { it.substringAfter("CAPTURED ") })
    }
}
