/*
 * Checks the watcher map end to end. One peer streams live and another only reports its position,
 * and the test expects one marker for each. It then checks the stream list, which both playback
 * and fullscreen hang off. A second stream is started partway through to check that switching
 * leaves the first session and keeps the new one playing.
 */
package com.obrotix.thrallvision.app.watcher

import android.view.ViewGroup
import android.widget.Spinner
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.obrotix.thrallvision.app.R
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import com.obrotix.thrallvision.stubs.maps.StandInMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.SurfaceViewRenderer

/** The watcher map lists the live streams, shows the See'ers as markers, watches one and goes fullscreen. */
@RunWith(RobolectricTestRunner::class)
class WatcherMapTest {
    @Test
    fun watcherSeesLiveStreamsAndSeeErsThenWatchesOne() {
        val activity = AndroidHost.launch()
        val live = Peer(4101)
        val session = live.streamLive(30.27, -97.74)
        // Party 4103 sends only a network location and joins no session, so it shows up as an
        // available See'er rather than a live one.
        val available = Peer(4103).apply { invoke(telemetry, "SendGpsLocation", 40.71, -74.0, 8.0, System.currentTimeMillis(), "network") }
        openWatcherMap(activity)

        val map = StandInMap.current!!
        waitFor(activity, "two See'er markers") { map.markers.size == 2 }
        // Each marker's tag is the party id as text, which is how the test tells the two markers
        // apart.
        val liveMarker = map.markers.single { it.tag == "4101" }
        assertEquals("P=4101 (🔴 LIVE ThrallCast)", liveMarker.title)
        assertEquals(BitmapDescriptorFactory.HUE_RED, liveMarker.hue)
        assertEquals("P=4103 (🟡 Available See'er)", map.markers.single { it.tag == "4103" }.title)

        tap(activity, "Refresh")
        val spinner = activity.requireViewById<Spinner>(R.id.streamSelectorSpinner)
        // Three entries means the placeholder at 0 plus two entries for Sam See'er's single
        // session: one from the hub and one POV entry.
        waitFor(activity, "streams in the spinner") { spinner.adapter?.count == 3 }
        assertEquals("Sam See'er (Unknown Location) [SignalR]", spinner.adapter.getItem(1))
        assertEquals("Sam See'er · POV [LIVE]", spinner.adapter.getItem(2))
        assertTrue(AndroidHost.visibleTexts(activity).contains("Select a stream to watch"))

        // Position 1 is the hub entry, "[SignalR]"; choosing it has the watcher join the session's
        // group.
        spinner.setSelection(1)
        waitFor(activity, "watcher joined the session") { Backend.connections("telemetryhub", 4102).any { "session:$session" in it.groups } }
        // The session plays over WebRTC into the renderer in the video container.
        val video = activity.requireViewById<ViewGroup>(R.id.watcherVideoContainer)
        // views() walks the whole container, so the assertion requires exactly one renderer in it,
        // namely the controller's remote renderer.
        assertSame(activity.webrtcController.remoteVideoRenderer, views(video, SurfaceViewRenderer::class.java).single())
        waitFor(activity, "the session playing") { activity.webrtcController.currentState.let { it.sessionCode == session && it.outboundVideo == "Live" } }

        tap(activity, "Fullscreen")
        val texts = AndroidHost.visibleTexts(activity)
        // The text list is the failure message, so a failing run shows what stayed visible in
        // fullscreen.
        assertFalse(texts.toString(), texts.contains("Refresh") || texts.contains("🎙️ LiveLink Request"))
        // A click on the video brings the hidden controls back without leaving fullscreen.
        video.performClick()
        assertTrue(AndroidHost.visibleTexts(activity).contains("🎙️ LiveLink Request"))

        // Picking another live stream leaves the first; the old stream's late "play finished" leaves the new one playing.
        val other = available.streamLive(40.71, -74.0)
        tap(activity, "Refresh")
        // Returns the index of Rita's hub entry, or null while it isn't listed yet; a missing
        // adapter counts as zero entries.
        fun otherEntry() = (0 until (spinner.adapter?.count ?: 0)).firstOrNull { spinner.adapter.getItem(it).toString().let { s -> s.startsWith("Rita Runner") && s.endsWith("[SignalR]") } }
        waitFor(activity, "the second stream listed") { otherEntry() != null }
        spinner.setSelection(otherEntry()!!)
        waitFor(activity, "the second stream playing") { activity.webrtcController.currentState.let { it.sessionCode == other && it.outboundVideo == "Live" } }
        // The one-second idle gives any late event from the first stream time to arrive before the
        // state is checked again.
        AndroidHost.idle(activity, 1_000)
        assertEquals(other to "Live", activity.webrtcController.currentState.run { sessionCode to outboundVideo })
        // Switching streams must also take the watcher out of the first session's group.
        assertFalse(Backend.connections("telemetryhub", 4102).any { "session:$session" in it.groups })
        live.close(); available.close()
    }
}
