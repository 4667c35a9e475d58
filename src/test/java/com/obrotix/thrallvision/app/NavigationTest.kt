/*
 * Checks navigation after the first start as a guest or in a chosen role. It covers the bottom bar
 * and the drawer, and the drawer spinners that set JPEG quality and the minimum frame interval. It
 * also covers the Video Settings dialog, which saves to ThrallPrefs and reads its values back, and
 * the Live Vantage list that fills from telemetryhub messages. spinners collects the spinners
 * under a view in depth-first child order, so the index of each spinner follows the layout.
 */
package com.obrotix.thrallvision.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * Depth-first in child order, so positions in the returned list match the spinners' order in
     * the layout.
     */
    private fun spinners(view: View): List<Spinner> = when (view) {
        is Spinner -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { spinners(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** First start, BEGIN, then the role card [card]. */
    private fun enterAs(card: String = "Explore ThrallVISION"): MainActivity {
        val activity = AndroidHost.launch()
        AndroidHost.idle(activity, 3_000)
        AndroidHost.tap(activity, "BEGIN")
        AndroidHost.idle(activity, 2_000)
        assertTrue(AndroidHost.tap(activity, card))
        AndroidHost.idle(activity, 1_000)
        return activity
    }

    private fun texts(activity: MainActivity) = AndroidHost.visibleTexts(activity)

    @Test
    fun bottomBarAndDrawerLeadToTheirScreensAndSettingsReachThePipeline() {
        val activity = enterAs()
        // As a guest the bottom bar is shown, and Video Settings is hidden until the drawer opens.
        assertTrue(texts(activity).containsAll(listOf("Explore", "HOME", "Live POV", "Operator", "Contacts", "More")))
        assertFalse(texts(activity).contains("Video Settings"))

        AndroidHost.tap(activity, "More")
        AndroidHost.idle(activity, 1_000)
        assertTrue(texts(activity).containsAll(listOf("Operator Chat", "Diagnostics", "Video Settings", "Audio Link", "Not signed in")))
        // Skips the first drawer spinner; the next two are compression and frame rate.
        val (compression, frameRate) = spinners(activity.navigationController.drawerMenu).drop(1)
        // Position 0 gives quality 30, and position 4 (2 FPS) gives 500 ms, as the mapping test
        // below lists.
        compression.setSelection(0)
        frameRate.setSelection(4)
        AndroidHost.idle(activity, 500)
        assertEquals(30, activity.jpegQuality)
        assertEquals(500L, activity.minFrameIntervalMs)

        AndroidHost.tap(activity, "Diagnostics")
        AndroidHost.idle(activity, 1_000)
        // Changing the frame rate writes a line to the diagnostics log.
        assertTrue(texts(activity).any { it.contains("[NAV] Minimum frame interval 500 ms") })
        assertFalse(texts(activity).contains("Video Settings"))

        // A guest's Live POV is the Watch'er's screen.
        AndroidHost.tap(activity, "Live POV")
        AndroidHost.idle(activity, 500)
        // For a guest, Live POV shows the watcher home, not diagnostics.
        assertTrue(activity.watcherHomeContainer.isShown && !activity.diagnosticsContainer.isShown)

        AndroidHost.tap(activity, "HOME")
        AndroidHost.idle(activity, 500)
        assertTrue(texts(activity).contains("What would you like to do today?"))
        // The role chooser has no bottom bar, so Live POV is no longer shown.
        assertFalse(texts(activity).contains("Live POV"))
        AndroidHost.tap(activity, "☰")
        AndroidHost.idle(activity, 1_000)
        AndroidHost.tap(activity, "Video Settings")
        AndroidHost.idle(activity, 500)
        // The dialog's spinners in layout order. form[2] (fps) is left alone and is saved as 24.
        val form = spinners(ShadowDialog.getLatestDialog().window!!.decorView)
        form[0].setSelection(6)  // width 1280
        form[1].setSelection(3)  // height 720
        form[3].setSelection(0)  // 1500 kbps
        assertTrue(AndroidHost.tap(activity, "Save"))
        AndroidHost.idle(activity, 200)
        val prefs = activity.getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        // Each value is stored under a key of the form webrtc_video_ plus the field name.
        assertEquals(listOf(1280, 720, 24, 1500), listOf("width", "height", "fps", "bitrate").map { prefs.getInt("webrtc_video_$it", 0) })
        AndroidHost.tap(activity, "☰")
        AndroidHost.idle(activity, 1_000)
        AndroidHost.tap(activity, "Video Settings")
        AndroidHost.idle(activity, 500)
        // Opening the dialog again shows the saved values, so the dialog reads from ThrallPrefs.
        assertEquals(listOf("1280", "720", "24", "1500 kbps"), spinners(ShadowDialog.getLatestDialog().window!!.decorView).map { it.selectedItem })
    }

    @Test
    fun drawerSpinnerPositionsMapToQualityAndFrameInterval() {
        val activity = enterAs()
        // The first drawer spinner is not used here.
        val (_, compression, frameRate) = spinners(activity.navigationController.drawerMenu)
        val qualities = (0 until compression.count).map {
            // Calls the listener directly for each position and reads the quality right after, so
            // no layout pass is needed.
            compression.onItemSelectedListener!!.onItemSelected(compression, null, it, 0)
            activity.jpegQuality
        }
        assertEquals(listOf(30, 60, 85, 95), qualities)
        val intervals = (0 until frameRate.count).map {
            frameRate.onItemSelectedListener!!.onItemSelected(frameRate, null, it, 0)
            "${frameRate.getItemAtPosition(it)}=${activity.minFrameIntervalMs}"
        }
        // Each interval is 1000 divided by the FPS with the fraction dropped: 1000/7 = 142.8 gives
        // 142, and 1000/24 = 41.7 gives 41.
        assertEquals(listOf("15 FPS=66", "7 FPS=142", "24 FPS=41", "30 FPS=33", "2 FPS=500"), intervals)
    }

    @Test
    fun liveVantageHomeListsTheRequestsTheHubDelivers() {
        val activity = enterAs("Host a Vantage")
        // Connect Glasses asks for sign-in first when no one is signed in.
        assertTrue(AndroidHost.tap(activity, "Connect Glasses"))
        AndroidHost.idle(activity, 1_000)
        AndroidHost.type(activity, "Username or e-mail", "seeer@example.com")
        AndroidHost.type(activity, "Password", "see-the-world")
        assertTrue(AndroidHost.tap(activity, "Sign in"))
        assertTrue(AndroidHost.idleUntil(activity) { texts(activity).contains("No Live Vantage requests yet.") })

        // Waits for the LiveVantage connection so that the message below has a listener.
        assertTrue(AndroidHost.idleUntil(activity) { Backend.connections("telemetryhub", 4101).any { it.role == "LiveVantage" } })
        // Sends to every connection of party 4101. The arguments are the request id, the requester
        // and a time.
        Backend.connections("telemetryhub", 4101).forEach { it.send("ReceiveLiveVantageRequest", "req-7", "Watch'er", "2026-12-16T10:00:00Z") }
        // Each row shows the requester, then the time, then the request id in parentheses.
        assertTrue(AndroidHost.idleUntil(activity) { texts(activity).contains("Watch'er • 2026-12-16T10:00:00Z (req-7)") })
    }
}
