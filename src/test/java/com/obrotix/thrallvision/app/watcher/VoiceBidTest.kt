package com.obrotix.thrallvision.app.watcher

import android.widget.EditText
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.WatcherState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The watcher offers 25¢, 50¢ or a custom rate and the panel follows the See'er's answer. */
@RunWith(RobolectricTestRunner::class)
class VoiceBidTest {
    private fun texts(activity: MainActivity) = AndroidHost.visibleTexts(activity)

    @Test
    fun offersReachTheSeeErAndThePanelFollowsTheAnswer() {
        val activity = AndroidHost.launch()
        val seeer = Peer(4101).apply { listen(telemetry, "ReceiveVoiceBid", 4) }
        val live = seeer.streamLive(30.27, -97.74)
        openWatcherMap(activity)
        selectStream(activity, 1)

        tap(activity, "25¢/min")
        assertTrue(texts(activity).contains("⏳ Offer sent to See'er (25¢/min)... Waiting for acceptance"))
        val (_, bid25, watcherName, cents, session) = seeer.next(activity, "ReceiveVoiceBid")
        assertEquals(listOf("Wendy Watch'er", "25", live), listOf(watcherName, cents, session))
        assertEquals(200, seeer.post("/api/voice/bid/respond", JSONObject().put("bidId", bid25).put("responseType", "declined")))
        waitFor(activity, "offer declined") { texts(activity).contains("25¢/min") }
        assertEquals("The See'er declined your offer.", ShadowToast.getTextOfLatestToast())

        tap(activity, "50¢/min")
        val bid50 = seeer.next(activity, "ReceiveVoiceBid")[1]
        seeer.post("/api/voice/bid/respond", JSONObject().put("bidId", bid50).put("responseType", "accepted"))
        waitFor(activity, "offer accepted") { texts(activity).contains("🟢 Live Co-Presence Active (50¢/min)") }
        // The watcher joins the voice room the See'er's answer named; End Call hangs up that call alone.
        val room = "voice_" + bid50!!.replace("-", "").take(10)
        waitFor(activity, "the voice room's invite") { WatcherState.vertoCalls.any { it.destination == room } }
        tap(activity, "End Call")
        waitFor(activity, "bye") { WatcherState.vertoCalls.single { it.destination == room }.ended }
        assertEquals(1, WatcherState.vertoCalls.count { it.ended })
        assertTrue(texts(activity).contains("Custom rate"))

        tap(activity, "Custom rate")
        views(ShadowDialog.getLatestDialog().window!!.decorView, EditText::class.java).single().setText("80")
        tap(activity, "Submit Offer")
        assertTrue(texts(activity).contains("⏳ Offer sent to See'er (80¢/min)... Waiting for acceptance"))
        assertEquals("80", seeer.next(activity, "ReceiveVoiceBid")[3])
        assertEquals(listOf(25, 50, 80), WatcherState.bids.values.map { it.cents }.sorted())

        // A custom rate of 0 is refused by the server: the panel returns to the offers and says so.
        tap(activity, "Cancel Offer")
        tap(activity, "Custom rate")
        views(ShadowDialog.getLatestDialog().window!!.decorView, EditText::class.java).single().setText("0")
        tap(activity, "Submit Offer")
        waitFor(activity, "refusal shown") { texts(activity).contains("25¢/min") }
        assertEquals("Voice offer (0¢/min) not sent: HTTP 400", ShadowToast.getTextOfLatestToast())
        seeer.close()
    }

    @Test
    fun offerRulesNeedAStreamWithASeeErAndDefaultTheCustomRate() {
        val activity = AndroidHost.launch()
        val seeer = Peer(4101).apply { streamLive(30.27, -97.74); listen(telemetry, "ReceiveVoiceBid", 4) }
        seedSession(activity, 4102)
        openWatcherMap(activity)

        // No stream listed or watched yet.
        tap(activity, "25¢/min")
        assertEquals("Please select an active live stream first.", ShadowToast.getTextOfLatestToast())

        // With the hubs offline only the mission source is listed, with no See'er identity: no offer, no "Offer sent" panel.
        selectStream(activity, 1)
        tap(activity, "50¢/min")
        assertEquals("The selected stream has no authenticated See'er identity.", ShadowToast.getTextOfLatestToast())
        assertFalse(texts(activity).any { it.startsWith("⏳ Offer sent") })
        assertTrue(WatcherState.bids.isEmpty())

        // Online, the hub session names the See'er; an empty custom rate offers 50¢/min.
        signIn(activity, 4102)
        tap(activity, "Explore")
        selectStream(activity, 2)
        tap(activity, "Custom rate")
        tap(activity, "Submit Offer")
        assertEquals("50", seeer.next(activity, "ReceiveVoiceBid")[3])
        seeer.close()
    }
}
