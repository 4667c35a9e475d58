/*
 * Checks the first start: the welcome shows BEGIN, and a refusal of the permission requests at the
 * first BEGIN keeps the welcome up. A second BEGIN then reaches the role chooser with all its
 * cards. The refusal is turned on through a system property in the middle of the test.
 */
package com.obrotix.thrallvision.app

import com.obrotix.thrallvision.stubs.AndroidHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Runs even when an assertion fails, so the refusal cannot carry over into later tests in the
     * same JVM.
     */
    @After
    fun clearSettings() {
        System.clearProperty("host.refusePermissionRequests")
    }

    @Test
    fun firstRunShowsWelcomeThenBeginLeadsToRoleChooser() {
        val activity = AndroidHost.launch()
        AndroidHost.idle(activity, 3_000)
        assertTrue(AndroidHost.visibleTexts(activity).contains("BEGIN"))

        // Location and microphone refused at the first BEGIN: the welcome stays, and BEGIN asks again.
        System.setProperty("host.refusePermissionRequests", "1")
        assertTrue(AndroidHost.tap(activity, "BEGIN"))
        AndroidHost.idle(activity, 2_000)
        assertTrue(AndroidHost.visibleTexts(activity).toString(), AndroidHost.visibleTexts(activity).contains("BEGIN"))
        // The refusal is still set, yet this second BEGIN goes on to the role chooser.
        assertTrue(AndroidHost.tap(activity, "BEGIN"))
        AndroidHost.idle(activity, 2_000)
        val texts = AndroidHost.visibleTexts(activity)
        assertTrue(texts.toString(), texts.contains("What would you like to do today?"))
        // Every role card must be shown.
        listOf("Share my view", "Explore", "Run Missions", "Host a Vantage", "Explore ThrallVISION").forEach {
            assertTrue(it, texts.contains(it))
        }
    }
}
