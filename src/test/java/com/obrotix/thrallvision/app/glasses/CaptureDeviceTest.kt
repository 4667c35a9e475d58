/*
 * Checks, under Robolectric, how a signed-in See'er picks a capture device: the chooser's entries
 * and toast, the choice saved to ThrallPrefs, the last choice preselected after a relaunch, and
 * the Live Vantage setup screen's Connect Glasses path. Each test starts from
 * GlassesDriver.launchSignedIn. The idle time passed to each tap decides how much queued work has
 * run before the next assertion.
 */
package com.obrotix.thrallvision.app.glasses

import android.app.AlertDialog
import android.content.Context
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.GlassesStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The capture-device choice, the Nearby devices round trip and the Live Vantage glasses setup. */
@RunWith(RobolectricTestRunner::class)
class CaptureDeviceTest {
    private val glasses = "${GlassesStandIn.NAME} (Connected)"

    @Test
    fun seeerChoosesGlassesAfterNearbyDevicesRoundTrip() {
        val activity = GlassesDriver.launchSignedIn()
        GlassesDriver.tap(activity, "Share my view", 1_500)
        val choices = AndroidHost.visibleTexts(activity)
        // The whole list is the failure message, so a missing entry shows what was on screen.
        listOf("Choose capture device", glasses, "Phone rear camera", "Phone front camera").forEach { assertTrue(choices.toString(), it in choices) }
        // The bonded glasses are the SDK's glasses (listed once); a headset isn't glasses.
        assertFalse(choices.toString(), choices.any { "Bluetooth Paired" in it || "Pixel Buds" in it })
        assertEquals("Nearby devices is ready. Select your glasses, then tap Connect Glasses.", ShadowToast.getTextOfLatestToast())

        GlassesDriver.tap(activity, glasses, 200)
        GlassesDriver.tap(activity, "Use selected device", 1_000)
        val texts = AndroidHost.visibleTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Share my view", "Selected device: ${GlassesStandIn.NAME}", "Active Session: Yes")))
        val prefs = activity.getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        assertEquals(GlassesStandIn.id.identifier, prefs.getString("selected_device_stable_id", null))
    }

    /** The chooser preselects the last choice also when it was a phone camera or Bluetooth-only glasses. */
    @Test
    fun chooserPreselectsLastPhoneCameraOrBluetoothGlasses() {
        var activity = GlassesDriver.launchSignedIn()
        // A bonded Bluetooth-only device is added before the first share, so the chooser can offer
        // it as its own (Bluetooth Paired) entry.
        AndroidHost.bondBluetoothDevice("00:1A:7D:DA:71:13", "Oakley Meta HSTN")
        GlassesDriver.shareMyViewWith(activity, "Phone front camera")
        // The relaunch keeps app data (fresh = false), so the last choice is offered back; the
        // helper declines it to reach the chooser.
        activity = chooseAnotherOnRelaunch()
        assertEquals("Phone front camera", preselected())
        GlassesDriver.tap(activity, "Oakley Meta HSTN (Bluetooth Paired)", 200)
        GlassesDriver.tap(activity, "Use selected device", 1_000)
        chooseAnotherOnRelaunch()
        assertEquals("Oakley Meta HSTN (Bluetooth Paired)", preselected())
    }

    private fun chooseAnotherOnRelaunch(): MainActivity {
        val activity = AndroidHost.launch(fresh = false)
        AndroidHost.idle(activity, 1_000)
        GlassesDriver.tap(activity, "Share my view", 500)
        // This prompt proves the previous choice was persisted across the relaunch.
        assertTrue(AndroidHost.visibleTexts(activity).contains("Use your last capture device?"))
        GlassesDriver.tap(activity, "Choose another", 500)
        return activity
    }

    private fun preselected(): String {
        // The latest dialog's single-choice list marks the preselected row with
        // checkedItemPosition, and that row's adapter item gives the label.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        return list.adapter.getItem(list.checkedItemPosition).toString()
    }

    @Test
    fun liveVantageHostConnectsGlassesOnSetupScreen() {
        val activity = GlassesDriver.launchSignedIn()
        GlassesDriver.tap(activity, "Host a Vantage", 1_500)
        val setup = AndroidHost.visibleTexts(activity)
        assertTrue(setup.toString(), setup.containsAll(listOf("Live Vantage glasses setup", "${GlassesStandIn.NAME} (CONNECTED)", "Connect Glasses")))

        GlassesDriver.tap(activity, "Connect Glasses", 1_000)
        // After Connect Glasses, the setup screen gives way to the consumer home, with a session
        // open and the glasses recorded as the selected device.
        assertTrue(activity.consumerHomeContainer.isShown)
        assertFalse(activity.vantageSetupScreenLayout.isShown)
        assertNotNull(MainActivity.activeSession)
        assertEquals(GlassesStandIn.NAME, activity.userSelectedDeviceName)
    }
}
