/*
 * Checks that a watcher's Verto calls follow the See'er's stream. Tapping a See'er's map marker
 * must place a feed call to the See'er's id and a conference call to the talk room that the
 * See'er's hub names. When the See'er ends the talk, only the conference call gets a bye. Closing
 * the app hangs up the feed call. A bare SipClient must report IN_CALL only once the far end
 * answers its invite, not on the login reply. Calls are read from WatcherState.vertoCalls.
 */
package com.obrotix.thrallvision.app.watcher

import com.obrotix.thrallvision.app.ApiOrigin
import com.obrotix.thrallvision.app.SipClient
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.WatcherState
import com.obrotix.thrallvision.stubs.maps.StandInMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A See'er's feed and a talk channel on their stream reach the Verto stand-in as invites; the talk ends with bye. */
@RunWith(RobolectricTestRunner::class)
class VertoFeedTalkTest {
    @Test
    fun tappingASeeErRequestsTheirFeedAndATalkChannelThatEndsWithBye() {
        val activity = AndroidHost.launch()
        val seeer = Peer(4101).apply {
            listen(telemetry, "OnTalkRequested", 6)
            listen(telemetry, "OnTalkEnded", 3)
        }
        // streamLive returns the session id that the talk request must name.
        val session = seeer.streamLive(30.27, -97.74)
        openWatcherMap(activity)
        tap(activity, "Refresh")
        waitFor(activity, "hub sessions listed") { activity.getRetrievedSessionsList().orEmpty().isNotEmpty() }
        val map = StandInMap.current!!
        waitFor(activity, "the See'er's marker") { map.markers.isNotEmpty() }

        // Tapping the marker labelled P=4101 zooms the camera to 16.5.
        assertTrue(map.tapMarker("P=4101"))
        assertEquals(16.5f, map.camera.zoom)
        val talk = seeer.next(activity, "OnTalkRequested")
        // Arguments 2 to 4 of the talk request are the session, the watcher's party id and the
        // watcher's display name.
        assertEquals(listOf(session, "4102", "Wendy Watch'er"), talk.subList(2, 5))
        // Argument 5 names the talk room, which is the conference call's destination.
        val room = talk[5]!!
        waitFor(activity, "feed and talk invites") { WatcherState.vertoCalls.size == 2 }
        val feed = WatcherState.vertoCalls.single { it.destination == "4101" }
        val conference = WatcherState.vertoCalls.single { it.destination == room }
        // The feed and the conference use different caller names; the conference name carries the
        // watcher's party id.
        assertEquals("Watcher" to "Watcher_4102", feed.callerIdName to conference.callerIdName)

        // The See'er ends the talk channel; the watcher hangs up its Verto call (SipClient's bye names its latest invite).
        seeer.invoke(seeer.telemetry, "EndTalkChannel", session, talk[1])
        // Argument 1 of the end event is the same talk id the request carried.
        assertEquals(talk[1], seeer.next(activity, "OnTalkEnded")[1])
        waitFor(activity, "bye") { WatcherState.vertoCalls.last().ended }
        // Exactly one call ended: the feed call stays up.
        assertEquals(1, WatcherState.vertoCalls.count { it.ended })
        assertTrue(WatcherState.talks.getValue(talk[1]!!).ended)
        seeer.close()
    }

    @Test
    fun closingTheAppHangsUpTheFeedCall() {
        val activity = AndroidHost.launch()
        val seeer = Peer(4101).apply { streamLive(30.27, -97.74) }
        openWatcherMap(activity)
        val map = StandInMap.current!!
        waitFor(activity, "the See'er's marker") { map.markers.isNotEmpty() }
        assertTrue(map.tapMarker("P=4101"))
        waitFor(activity, "feed invite") { WatcherState.vertoCalls.size == 1 }
        AndroidHost.close()
        // Closing the app must still send the feed call's bye.
        waitFor(activity, "bye") { WatcherState.vertoCalls.single().ended }
        seeer.close()
    }

    @Test
    fun onlyTheFarEndsAnswerPutsAVertoCallUp() {
        val activity = AndroidHost.launch()
        val states = CopyOnWriteArrayList<String>()
        val client = SipClient(onLog = {}, onCallStateChanged = { states += it })
        client.connect(ApiOrigin.vertoSignaling)
        waitFor(activity, "logged in") { client.isConnected }
        // Gives a late login reply 300 ms to arrive before checking that it did not report
        // IN_CALL.
        Thread.sleep(300)
        assertFalse("login reply must not put a call up: $states", "IN_CALL" in states)

        client.joinConference("talk_abc", "Watcher_4102", "4102")
        // Joining the conference sends an invite, and IN_CALL must follow the answer to it.
        waitFor(activity, "answered") { "IN_CALL" in states }
        client.hangup()
        waitFor(activity, "ended") { WatcherState.vertoCalls.single().ended }
        client.disconnect()
    }
}
