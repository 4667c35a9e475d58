/*
 * Starts with the glasses unregistered through the glasses.registered property, which
 * clearSettings removes after each test. Until registration completes, the chooser offers only
 * phone cameras. Afterwards the See'er screen shows the state in green with the discovered device,
 * and choosing the glasses there opens a session. A thermal change updates the listed device and
 * raises a warning, and a second registration attempt is logged as refused.
 */
package com.obrotix.thrallvision.app.glasses

import android.graphics.Color
import com.meta.wearable.dat.core.types.ThermalLevel
import com.obrotix.thrallvision.stubs.AndroidHost
import com.obrotix.thrallvision.stubs.GlassesStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Registration with the companion app, then the discovered glasses listed, chosen and kept current. */
@RunWith(RobolectricTestRunner::class)
class GlassesRegistrationTest {
    @After
    fun clearSettings() {
        System.clearProperty("glasses.registered")
    }

    @Test
    fun registrationShowsGlassesThatTheSeeerScreenListsAndFollows() {
        System.setProperty("glasses.registered", "false")
        val activity = GlassesDriver.launchSignedIn()
        // The chooser starts the registration; until the companion app approves, only the phone is offered.
        GlassesDriver.tap(activity, "Share my view", 1_500)
        // There is no (Connected) entry yet, because registration is still pending when the
        // chooser first opens.
        assertFalse(AndroidHost.visibleTexts(activity).any { it.endsWith("(Connected)") })
        GlassesDriver.tap(activity, "Phone rear camera", 200)
        GlassesDriver.tap(activity, "Use selected device", 1_000)

        val texts = AndroidHost.visibleTexts(activity)
        listOf("Registration State: REGISTERED", "Devices Discovered: 1", "• ${GlassesStandIn.NAME}: CONNECTED, battery 80%, thermal NONE",
            "Selected device: Rear Camera", "Next: choose your glasses as the capture device.").forEach { assertTrue(texts.toString(), it in texts) }
        assertEquals(Color.GREEN, activity.registrationStateTextView.currentTextColor)
        // The intermediate REGISTERING state must have been logged on the way to REGISTERED.
        assertTrue(GlassesDriver.appLog().contains("[NATIVE-PROOF] registrationState=REGISTERING"))

        GlassesDriver.tap(activity, "Choose glasses…", 200)
        GlassesDriver.tap(activity, "${GlassesStandIn.NAME} (CONNECTED)", 1_000)
        assertTrue(AndroidHost.visibleTexts(activity).containsAll(listOf("Selected device: ${GlassesStandIn.NAME}", "Active Session: Yes")))

        // The device's metadata keeps the list current; registering again is refused.
        GlassesStandIn.raiseThermal(ThermalLevel.MODERATE)
        // Called right after the thermal change. The device line must show MODERATE, while the
        // callback reports ALREADY_REGISTERED.
        activity.startRegistration()
        AndroidHost.idle(activity, 200)
        assertTrue(AndroidHost.visibleTexts(activity).contains("• ${GlassesStandIn.NAME}: CONNECTED, battery 80%, thermal MODERATE"))
        assertEquals("Warning: Glasses are getting warm.", ShadowToast.getTextOfLatestToast())
        assertTrue(GlassesDriver.appLog().contains("[NATIVE-PROOF] registration callback state=ERROR error=ALREADY_REGISTERED"))
    }
}
