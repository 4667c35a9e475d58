/*
 * Drives ThrallCast from the See'er screen against stub glasses and backend, covering consent,
 * upload, hub presence, the WebRTC publish and cleanup. It also checks how SDK frames become I420
 * ThrallVisionFrames and JPEGs. glasses.cameraPermission makes the stub ask for camera consent and
 * is cleared after each test. A frame sink added to activity.frameSinks collects frames directly,
 * and the hub is queried through signalRManager's callback-based getActiveSessions.
 */
package com.obrotix.thrallvision.app.glasses

import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.SessionDto
import com.obrotix.thrallvision.app.ThrallVisionFrame
import com.obrotix.thrallvision.app.ThrallVisionFrameSink
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.GlassesBackend
import com.obrotix.thrallvision.stubs.GlassesStandIn
import com.obrotix.thrallvision.stubs.WatcherState
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** ThrallCast from the See'er screen, and the frame conversion it rests on. */
@RunWith(RobolectricTestRunner::class)
class ThrallCastTest {
    private val glasses = "${GlassesStandIn.NAME} (Connected)"

    @After
    fun clearSettings() {
        System.clearProperty("glasses.cameraPermission")
    }

    /** Start asks for the camera consent, resumes after it, streams and uploads JPEGs, present on the hub; Stop cleans up. */
    @Test
    fun startAfterConsentStreamsToBackendAndStopCleansUp() {
        System.setProperty("glasses.cameraPermission", "ask")
        val activity = GlassesDriver.launchSignedIn()
        GlassesDriver.shareMyViewWith(activity, glasses)
        GlassesDriver.tap(activity, "Start Live ThrallCast")
        // Uploads need real time to pass, so the wait is on the backend's per-session frame count.
        GlassesDriver.waitUntil(activity, "frames at the backend") { GlassesBackend.sessions.values.any { it.frames >= 3 } }
        val texts = AndroidHost.visibleTexts(activity)
        assertTrue(texts.toString(), texts.contains("Active Session: Yes"))
        // The frame count must be a positive number with no leading zero; the size and FPS may be
        // any text.
        assertTrue(texts.toString(), texts.any { Regex("Frames: [1-9]\\d* \\| Size: .* KB \\| FPS: .*").matches(it) })
        assertTrue(GlassesDriver.appLog().contains("[STREAM] Meta camera consent returned; resuming the user-approved ThrallCast start."))
        // single() also proves the cast created exactly one backend session.
        val session = GlassesBackend.sessions.values.single()
        assertEquals("https://app.example/s/${session.shareToken}/live", activity.cachedLiveUrl)
        val jpeg = ImageIO.read(session.lastJpeg!!.inputStream())
        assertEquals(96 to 64, jpeg.width to jpeg.height)
        assertEquals(listOf(session.id), activeSessionsOnHub(activity).map { it.sessionId })
        // Hub presence is keyed by party 4101, the id GlassesDriver signs in with, and must carry
        // this session's id.
        GlassesDriver.waitUntil(activity, "the See'er present on the hub") { WatcherState.seeers[4101]?.run { casting && sessionId == session.id } == true }
        // The cast is published over WebRTC under its session id, from the glasses frames.
        GlassesDriver.waitUntil(activity, "glasses frames in the publish") { activity.webrtcController.realFramesWritten >= 3 }
        assertTrue(ShadowLog.getLogsForTag("NATIVE-PROOF").any { it.msg == "[THRALLCAST] publish streamId=${session.id}" })
        assertTrue(operatorState().contains("transmission=LIVE,"))

        GlassesDriver.tap(activity, "Stop ThrallCast", 1_000)
        GlassesDriver.waitUntil(activity, "the backend session to end") { session.endTime != null }
        assertNull(MainActivity.activeStream)
        assertNull(MainActivity.activeSession)
        assertTrue(AndroidHost.visibleTexts(activity).contains("Active Session: No (STOPPED)"))
        val uploaded = session.frames
        AndroidHost.idle(activity, 1_000)
        // The upload count is sampled after Stop and again 1 s later. An equal count shows
        // uploading ended with the session.
        assertEquals(uploaded, session.frames)
        // WebRTC transport is disabled, yet the controller still reports the ended session's code.
        assertEquals("Disabled" to session.id, activity.webrtcController.currentState.run { transportMode to sessionCode })
        assertTrue(GlassesDriver.appLog().any { it.startsWith("[LIVE_CADENCE_FINAL] =") })
        assertTrue(operatorState().contains("transmission=NOT_LIVE,"))
        assertEquals(emptyList<String>(), activeSessionsOnHub(activity).map { it.sessionId })
        GlassesDriver.waitUntil(activity, "the See'er gone from the hub") { !WatcherState.seeers.getValue(4101).casting }
    }

    /**
     * Takes the latest [OPERATOR-STATE] line and cuts it at " (". The trailing comma in each
     * checked fragment keeps LIVE from matching a longer value.
     */
    private fun operatorState() = GlassesDriver.appLog().last { it.startsWith("[OPERATOR-STATE]") }.substringBefore(" (")

    private fun activeSessionsOnHub(activity: MainActivity): List<SessionDto> {
        var sessions: List<SessionDto>? = null
        activity.signalRManager.getActiveSessions { sessions = it }
        // getActiveSessions answers through a callback, so the result is polled until set, within
        // the 20 s timeout.
        GlassesDriver.waitUntil(activity, "GetActiveSessions") { sessions != null }
        return sessions!!
    }

    /** Each DAT frame reaches the frame sinks as an I420 ThrallVisionFrame that compresses back to the picture. */
    @Test
    fun framesReachSinksAsI420AndCompressToThePicture() {
        val activity = GlassesDriver.launchSignedIn()
        val frames = CopyOnWriteArrayList<ThrallVisionFrame>()
        activity.frameSinks += object : ThrallVisionFrameSink {
            override fun onFrame(frame: ThrallVisionFrame) { frames += frame }
        }
        GlassesDriver.shareMyViewWith(activity, glasses)
        GlassesDriver.tap(activity, "Start Live ThrallCast")
        GlassesDriver.waitUntil(activity, "frames at the sink") { frames.size >= 2 }

        val frame = frames[1]
        // An I420 buffer holds a full luma plane plus two quarter-size chroma planes: 96*64 +
        // 2*(48*32) = 6144 + 3072 = 9216 bytes, which equals 96*64*3/2.
        assertEquals(listOf(96, 64, 96 * 64 * 3 / 2), listOf(frame.width, frame.height, frame.bufferSize))
        assertEquals("I420" to "false", frame.format to frame.metadata["isCodecConfig"])
        assertTrue(frame.captureFrameId > frames[0].captureFrameId && frame.timestampUs > frames[0].timestampUs)
        val picture = ImageIO.read(activity.compressYuvToJpeg(frame)!!.inputStream())
        assertEquals(96 to 64, picture.width to picture.height)
        // The test picture's quarters: red, green, blue, white.
        listOf(Triple(20, 12, 0xDC2828), Triple(76, 12, 0x28B43C), Triple(20, 52, 0x2846DC), Triple(76, 52, 0xF0F0F0)).forEach { (x, y, rgb) ->
            val actual = picture.getRGB(x, y)
            // Each channel is taken by shifting 16, 8 and 0 bits and masking with 255, and must be
            // within 23 of the expected value to allow for YUV and JPEG loss. For example, red
            // 0xDC is 220, so 197 to 243 passes.
            listOf(16, 8, 0).forEach { shift -> assertTrue("($x,$y) ${Integer.toHexString(actual)}", Math.abs((actual shr shift and 255) - (rgb shr shift and 255)) < 24) }
        }
        // A compressed HEVC frame is not converted, and compressYuvToJpeg returns null for it.
        assertNull(activity.compressYuvToJpeg(frame.copy(format = "HEVC", isCompressed = true)))
    }

    /** Only registered glasses ThrallCast; a phone camera choice is told so. */
    @Test
    fun startWithPhoneCameraChosenDoesNotCast() {
        val activity = GlassesDriver.launchSignedIn()
        GlassesDriver.shareMyViewWith(activity, "Phone front camera")
        GlassesDriver.tap(activity, "Start Live ThrallCast", 1_000)
        assertEquals("Choose your Meta glasses as the capture device to start ThrallCast.", ShadowToast.getTextOfLatestToast())
        assertNull(MainActivity.activeSession)
        assertTrue(GlassesBackend.sessions.isEmpty())
    }
}
