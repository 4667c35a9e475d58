/*
 * Checks both sides of a watch request and of a voice offer between a See'er (4101) and a watcher
 * (4102). The first test drives the app as the watcher through its map while a plain hub client
 * plays the See'er. The second reverses the roles, with the app signed in as the See'er answering
 * from dialogs. Peer records the hub events it listens for, and next() takes them off in order.
 */
package com.obrotix.thrallvision.app.watcher

import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import com.obrotix.thrallvision.stubs.maps.StandInMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** A See'er accepts or declines a watcher, and answers a voice offer. */
@RunWith(RobolectricTestRunner::class)
class WatchRequestTest {
    @Test
    fun watcherAsksASeeErAndHearsBack() {
        val activity = AndroidHost.launch()
        // The argument count must match what the hub sends; each event is recorded as the target
        // name followed by its arguments as text.
        val seeer = Peer(4101).apply { listen(telemetry, "ReceiveWatchRequest", 2) }
        val session = seeer.streamLive(30.27, -97.74)
        openWatcherMap(activity)
        val map = StandInMap.current!!
        waitFor(activity, "the See'er's marker") { map.markers.isNotEmpty() }

        // The marker title starts with P=4101, so this tap on the See'er's marker sends the watch
        // request.
        map.tapMarker("P=4101")
        // drop(1) removes the target name, leaving the requesting watcher's party id and display
        // name.
        assertEquals(listOf("4102", "Wendy Watch'er"), seeer.next(activity, "ReceiveWatchRequest").drop(1))
        // The watcher's id is passed as a Long, so the hub receives a number; the session id names
        // the session to join.
        seeer.invoke(seeer.telemetry, "AcceptWatchRequest", 4102L, session)
        // The check passes once any of the watcher's telemetry connections lists the accepted
        // session among its groups.
        waitFor(activity, "watcher joined the accepted session") { Backend.connections("telemetryhub", 4102).any { "session:$session" in it.groups } }

        map.tapMarker("P=4101")
        // next() removes the second request without checking it; it only has to arrive before the
        // decline.
        seeer.next(activity, "ReceiveWatchRequest")
        seeer.invoke(seeer.telemetry, "DeclineWatchRequest", 4102L)
        waitFor(activity, "decline heard") { ShadowToast.getTextOfLatestToast() == "Sam See'er declined your watch request." }
        // Stops both of the peer's hub connections, so it leaves no live connection behind.
        seeer.close()
    }

    @Test
    fun seeErAnswersWatchRequestsAndAVoiceOfferFromDialogs() {
        val activity = AndroidHost.launch()
        // The app itself is the See'er here, so every dialog below appears on its screen.
        signIn(activity, 4101)
        activity.startSeeerHubPresence("s-live")
        val watcher = Peer(4102).apply {
            listen(telemetry, "WatchRequestAccepted", 1)
            listen(telemetry, "WatchRequestDeclined", 2)
            listen(telemetry, "ReceiveVoiceBidResponse", 5)
        }

        watcher.invoke(watcher.telemetry, "RequestFeedAccess", 4101L)
        waitFor(activity, "watch request dialog") { AndroidHost.visibleTexts(activity).contains("Wendy Watch'er wants to watch your view.") }
        tap(activity, "Accept")
        // Index 1 is the first argument after the target name, which is the session the watcher is
        // admitted to.
        assertEquals("s-live", watcher.next(activity, "WatchRequestAccepted")[1])

        watcher.invoke(watcher.telemetry, "RequestFeedAccess", 4101L)
        waitFor(activity, "second watch request") { AndroidHost.visibleTexts(activity).contains("Decline") }
        tap(activity, "Decline")
        assertEquals(listOf("4101", "Sam See'er"), watcher.next(activity, "WatchRequestDeclined").drop(1))

        // The watcher makes the voice offer over HTTP and expects 201 Created.
        assertEquals(201, watcher.post("/api/v1/sessions/s-live/voice-bids", JSONObject().put("seeerPartyId", 4101).put("centsPerMinute", 50)))
        waitFor(activity, "voice offer dialog") { AndroidHost.visibleTexts(activity).contains("Wendy Watch'er offers 50¢/min to talk with you.") }
        tap(activity, "Accept")
        val answer = watcher.next(activity, "ReceiveVoiceBidResponse")
        // subList(2, 5) skips the target name and the first argument; the rest are the answer, the
        // price and a null.
        assertEquals(listOf("accepted", "50", null), answer.subList(2, 5))
        waitFor(activity, "answer toast") { ShadowToast.getTextOfLatestToast() == "Voice assistance offer accepted!" }

        // The See'er's other phone declines the next offer first; the late accept here is refused and said so.
        val otherPhone = Peer(4101).apply { listen(telemetry, "ReceiveVoiceBid", 4) }
        watcher.post("/api/v1/sessions/s-live/voice-bids", JSONObject().put("seeerPartyId", 4101).put("centsPerMinute", 25))
        // Index 1 is the first argument of ReceiveVoiceBid, the bid id the second phone answers
        // with.
        val bid = otherPhone.next(activity, "ReceiveVoiceBid")[1]
        assertEquals(200, otherPhone.post("/api/voice/bid/respond", JSONObject().put("bidId", bid).put("responseType", "declined")))
        waitFor(activity, "second voice offer dialog") { AndroidHost.visibleTexts(activity).contains("Wendy Watch'er offers 25¢/min to talk with you.") }
        tap(activity, "Accept")
        // The bid was already declined, so the app's later accept gets 409 and reports that status
        // in a toast.
        waitFor(activity, "refusal toast") { ShadowToast.getTextOfLatestToast() == "Voice assistance offer not answered (HTTP 409)" }
        watcher.close(); otherPhone.close()
    }
}
