/*
 * Tests LiveLink audio through LiveLinkSipManager, which holds the current SIP call. In the first
 * test a Peer hosting stream 4101 receives the watcher's request, then approves it, force-mutes it
 * and drops it, while the test checks the call state and the button labels. A second round has the
 * watcher drop the call. Other tests dial an extension from the Audio Link keypad, map room names
 * to SIP targets, switch rooms without losing the new call, and keep the buttons sane when the hub
 * is offline or no call exists. @After drops any LiveLink so the next test starts without a call.
 */
package com.obrotix.thrallvision.app.watcher

import org.robolectric.RuntimeEnvironment
import com.obrotix.thrallvision.app.LiveLinkSipManager
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.R
import com.obrotix.thrallvision.stubs.AndroidHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.media.AudioManager

/** LiveLink audio from request to approval, mute, force-mute and drop; the SIP dialer; the room mapping. */
@RunWith(RobolectricTestRunner::class)
class LiveLinkTest {
    /**
     * Stream id; lowercased with dashes removed, its first 11 characters are expected in the SIP
     * target talk_5f2c9a104b7.
     */
    private val stream = "5f2c9a10-4b7e-4d2a-9c3e-1a2b3c4d5e6f"

    @After
    fun hangUp() = LiveLinkSipManager.dropLiveLink()

    private fun watchStream(activity: MainActivity, position: Int) {
        openWatcherMap(activity)
        selectStream(activity, position)
    }

    @Test
    fun approvedLiveLinkConnectsSipAudioThatMutesAndDrops() {
        val activity = AndroidHost.launch()
        val host = Peer(4101).apply { streamLive(30.27, -97.74, stream); listen(liveLink, "LiveLinkRequested", 4) }
        watchStream(activity, 1)

        tap(activity, "🎙️ LiveLink Request")
        // The button shows the pending state before the host has answered.
        assertTrue(AndroidHost.visibleTexts(activity).contains("⏳ Requesting..."))
        // Argument 2 of the request event is the watcher's connection id, which the host passes
        // back to approve, force-mute and drop that watcher.
        val watcherConnection = host.next(activity, "LiveLinkRequested")[2]
        host.invoke(host.liveLink, "ApproveLiveLink", watcherConnection, stream)
        // StreamsRunning means the approved call is up with media flowing.
        waitFor(activity, "SIP call up") { LiveLinkSipManager.currentCall?.state == Call.State.StreamsRunning }
        val call = LiveLinkSipManager.currentCall!!
        assertEquals("sip:talk_5f2c9a104b7@voice.example:5055", call.remoteAddress.asStringUriOnly())
        // LiveLink audio is routed to the built-in speaker.
        assertEquals("Built-in speaker", call.core.outputAudioDevice?.deviceName)

        tap(activity, "Mute Mic")
        // Mute and unmute act on the call at once, so no wait is needed.
        assertTrue(call.microphoneMuted)
        tap(activity, "Unmute Mic")
        assertFalse(call.microphoneMuted)

        host.invoke(host.liveLink, "ForceMuteLiveLink", watcherConnection, stream)
        // A force-mute from the host must mute the call and also switch the button to offer
        // unmute.
        waitFor(activity, "force-muted") { call.microphoneMuted && AndroidHost.visibleTexts(activity).contains("Unmute Mic") }

        host.invoke(host.liveLink, "DropLiveLink", watcherConnection, stream)
        // A host drop releases the call and restores the request button.
        waitFor(activity, "dropped by the host") { call.state == Call.State.Released && AndroidHost.visibleTexts(activity).contains("🎙️ LiveLink Request") }

        // Again, and this time the watcher drops it.
        tap(activity, "🎙️ LiveLink Request")
        host.invoke(host.liveLink, "ApproveLiveLink", host.next(activity, "LiveLinkRequested")[2], stream)
        waitFor(activity, "second SIP call up") { LiveLinkSipManager.currentCall?.state == Call.State.StreamsRunning }
        val second = LiveLinkSipManager.currentCall!!
        tap(activity, "Drop LiveLink")
        // A drop by the watcher releases the call at once; it is asserted without waiting.
        assertEquals(Call.State.Released, second.state)
        assertTrue(AndroidHost.visibleTexts(activity).contains("🎙️ LiveLink Request"))
        host.close()
    }

    @Test
    fun dialerDialsAnExtensionAndSendsDtmf() {
        val activity = AndroidHost.launch()
        activity.openGlobalNavigationDrawer()
        AndroidHost.idle(activity, 1_000)
        tap(activity, "Audio Link")
        // The keypad digits build the extension 3500, and Call dials it.
        listOf("3", "5", "0", "0", "Call").forEach { tap(activity, it) }
        waitFor(activity, "extension answers") { LiveLinkSipManager.currentCall?.state == Call.State.StreamsRunning }
        val call = LiveLinkSipManager.currentCall!!
        // A typed extension is dialed as the SIP user unchanged.
        assertEquals("sip:3500@voice.example:5055", call.remoteAddress.asStringUriOnly())
        listOf("#", "7", "*").forEach { tap(activity, it) }
        assertEquals("#7*", call.dtmfSent.toString())
        // Tones sent during the call are appended to the dialed number on the display.
        assertTrue(AndroidHost.visibleTexts(activity).contains("3500#7*"))
        tap(activity, "End")
        assertEquals(Call.State.Released, call.state)
        tap(activity, "Close")
        // Close hides the keypad, so its Call key is no longer visible.
        assertFalse(AndroidHost.visibleTexts(activity).contains("Call"))
    }

    @Test
    fun liveLinkRoomsMapToSipTargets() {
        val context = RuntimeEnvironment.getApplication()
        // Starts a LiveLink for a room, idles the main looper and returns the SIP user that was
        // dialed.
        fun dialed(room: String): String {
            LiveLinkSipManager.startLiveLink(context, room, false)
            shadowOf(Looper.getMainLooper()).idle()
            return LiveLinkSipManager.currentCall!!.remoteAddress.asStringUriOnly().removePrefix("sip:").substringBefore('@')
        }
        // The expected targets are: an empty room gives 9001; 3500 and talk_team are kept; " 9001
        // " is trimmed; 9002 gains the talk_ prefix; AB12-CD34-EF56-7890 is lowercased, stripped
        // of dashes and cut to 11 characters, giving talk_ab12cd34ef5.
        assertEquals("9001", dialed(""))
        assertEquals("3500", dialed("3500"))
        assertEquals("9001", dialed(" 9001 "))
        assertEquals("talk_team", dialed("talk_team"))
        assertEquals("talk_9002", dialed("9002"))
        assertEquals("talk_ab12cd34ef5", dialed("AB12-CD34-EF56-7890"))
        // The same room again keeps the call up instead of dialing twice.
        val call = LiveLinkSipManager.currentCall!!
        // ab12cd34-ef56 reduces to the same 11 characters, so the target matches the current call.
        assertEquals("talk_ab12cd34ef5", dialed("ab12cd34-ef56"))
        // Same object and still running: no second call was dialed.
        assertTrue(call === LiveLinkSipManager.currentCall && call.state == Call.State.StreamsRunning)
    }

    @Test
    fun switchingRoomsKeepsTheNewCallAndItsSpeakerRoute() {
        val context = RuntimeEnvironment.getApplication()
        LiveLinkSipManager.startLiveLink(context, "3500", false)
        // The second room is started before the looper runs, so the first call's release arrives
        // after the new call exists.
        LiveLinkSipManager.startLiveLink(context, "3600", false)
        shadowOf(Looper.getMainLooper()).idle()
        // The first call's late release leaves the new call tracked, mutable and on the speaker.
        assertEquals(Call.State.StreamsRunning, LiveLinkSipManager.currentCall?.state)
        // Mute must act on the new call, which means the late release did not clear it.
        assertTrue(LiveLinkSipManager.toggleMute())
        val audio = context.getSystemService(AudioManager::class.java)!!
        // The audio mode and speaker route must still be set for the new call.
        assertTrue(audio.mode == AudioManager.MODE_IN_COMMUNICATION && audio.isSpeakerphoneOn)
    }

    @Test
    fun requestWithTheHubOfflineAndMuteWithoutACallLeaveTheButtonsTrue() {
        val activity = AndroidHost.launch()
        val host = Peer(4101).apply { streamLive(30.27, -97.74, stream) }
        // Signed in, but the hubs aren't connected: the stream comes from the mission sources.
        seedSession(activity, 4102)
        watchStream(activity, 1)

        tap(activity, "🎙️ LiveLink Request")
        val request = activity.requireViewById<android.widget.Button>(R.id.btnLiveLinkRequest)
        // The request failed, so the button is back to its request label and enabled.
        assertEquals("🎙️ LiveLink Request", request.text.toString())
        assertTrue(request.isEnabled)

        // Approved, but no SIP call came up: muting changes nothing.
        activity.activeWatcherMapFragment!!.apply { isLiveLinkActive = true; updateLiveLinkUI() }
        tap(activity, "Mute Mic")
        // With no SIP call, the tap leaves the label unchanged.
        assertTrue(AndroidHost.visibleTexts(activity).contains("Mute Mic"))
        host.close()
    }
}
