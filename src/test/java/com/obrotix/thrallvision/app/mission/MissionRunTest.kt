/*
 * Runs three photo missions through MainActivity on Robolectric as a user would, using
 * MissionScreen to launch, tap and wait. The storefront test saves an immediate-payout preference,
 * captures, consents and submits, then checks the stored file and the evidence, completion and
 * receipt ids shown. The shelter test submits from the map's summary dialog, where consent is
 * checked before upload and a second submission is refused by the server. The fountain test has no
 * confirmed preference, so the app refuses to submit and no evidence request is served.
 */
package com.obrotix.thrallvision.app.mission

import com.obrotix.thrallvision.app.mission.MissionScreen.FOUNTAIN
import com.obrotix.thrallvision.app.mission.MissionScreen.SHELTER
import com.obrotix.thrallvision.app.mission.MissionScreen.STOREFRONT
import com.obrotix.thrallvision.app.mission.MissionScreen.tap
import com.obrotix.thrallvision.app.mission.MissionScreen.texts
import com.obrotix.thrallvision.app.mission.MissionScreen.waitFor
import com.obrotix.thrallvision.stubs.Backend
import com.obrotix.thrallvision.stubs.MissionApi
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MissionRunTest {
    @Test
    fun photoEvidenceWithImmediatePayoutEndsOnEvidenceSupplied() {
        val activity = MissionScreen.launchToMissions()
        val listed = texts(activity)
        // Besides the list titles, the map shows the storefront as an entry prefixed with 📍.
        listOf("Storefront opening hours", "Bus shelter condition", "Market street walkthrough", "📍 Storefront opening hours").forEach { assertTrue(it, it in listed) }
        assertTrue("another fulfiller's mission is not listed", "Ferry terminal queue" !in listed)

        MissionScreen.open(activity, "Storefront opening hours")
        val opened = texts(activity)
        assertTrue(opened.contains("Storefront opening hours"))
        assertTrue(opened.any { it.startsWith("Photograph the opening hours posted") })
        // The compensation line repeats the whole objective text, pay terms included.
        assertTrue(opened.contains("Compensation: Photograph the opening hours posted at the main entrance of 12 Harbour Street. Pays \$12.50 fixed, +\$2.50 bonus for a glare-free shot."))

        tap(activity, "Request immediate payout")
        waitFor(activity, "saved preference") { "Preference recorded: Immediate payout when eligible. No payout has occurred." in texts(activity) }
        val intent = MissionApi.mission(STOREFRONT)!!.intent!!
        assertEquals("IMMEDIATE", intent.getString("preference"))
        // After the save, the stored intent is at version 2.
        assertEquals(2, intent.getInt("version"))

        tap(activity, "📷 TAKE MISSION PHOTO")
        waitFor(activity, "captured photo") { texts(activity).any { it.startsWith("Captured ") } }
        // The consent label begins with a space; tap checks for the trimmed label among the
        // visible texts.
        tap(activity, " I choose to share this photograph as Mission evidence with the commissioner.")
        tap(activity, "Submit Evidence")
        waitFor(activity, "evidence supplied") { texts(activity).any { it.startsWith("✅ Evidence supplied") } }

        val stored = MissionApi.mission(STOREFRONT)!!
        // The uploaded photo is the host's test image file, byte for byte.
        assertArrayEquals(File("stubs/host/test-photo.jpg").readBytes(), stored.evidenceBytes)
        // The receipt fields shown on screen are read from the stored intent: evidence id,
        // completion id and receipt id.
        val receipt = stored.intent!!
        val supplied = texts(activity).first { it.startsWith("✅ Evidence supplied") }
        assertTrue(supplied, supplied.contains("Evidence ID: ${receipt.getString("evidenceId")}"))
        assertTrue(supplied, supplied.contains("Completion ID: ${receipt.getLong("completionId")}"))
        assertTrue(texts(activity).any { it.startsWith("Evidence submitted successfully.") && receipt.getString("receiptId") in it })
    }

    @Test
    fun missionMapSummarySubmitsItsPhotoAndRefreshesTheList() {
        val activity = MissionScreen.launchToMissions()
        tap(activity, "📍 Bus shelter condition")
        waitFor(activity, "summary dialog") { "Submit evidence" in texts(activity) }
        // Without consent, the dialog refuses locally and the server stores nothing.
        tap(activity, "Submit evidence")
        assertTrue(texts(activity).contains("Confirm consent before submitting."))
        assertNull(MissionApi.mission(SHELTER)!!.evidence)

        tap(activity, " I choose to share this photograph as Mission evidence with the commissioner.")
        tap(activity, "Submit evidence")
        waitFor(activity, "refreshed list") { "PHOTO • EVIDENCE SUPPLIED" in texts(activity) && "Submit evidence" !in texts(activity) }
        val stored = MissionApi.mission(SHELTER)!!
        assertArrayEquals(File("stubs/host/test-photo.jpg").readBytes(), stored.evidenceBytes)
        // This path uploads without a payout preference, which the stub records as a legacy
        // submission.
        assertTrue("no payout preference was sent", stored.legacyEvidenceSubmitted)

        // A second submission is refused by the server; the dialog shows its message and offers a retry.
        tap(activity, "📍 Bus shelter condition")
        waitFor(activity, "summary dialog") { "Submit evidence" in texts(activity) }
        tap(activity, " I choose to share this photograph as Mission evidence with the commissioner.")
        tap(activity, "Submit evidence")
        waitFor(activity, "refusal") { "Retry submission" in texts(activity) }
        // The server's refusal text is shown after an "Error: " prefix.
        assertTrue(texts(activity).contains("Error: Evidence was already supplied for this task."))
    }

    @Test
    fun submittingWithoutAConfirmedPreferenceIsRefused() {
        val activity = MissionScreen.launchToMissions()
        MissionScreen.open(activity, "Park fountain check")
        // With no confirmed preference, the panel shows this warning as soon as the mission opens.
        assertTrue(texts(activity).contains("Preference or receipt could not be confirmed. Reconnect and check before submitting; no automatic upload or payout."))
        tap(activity, "📷 TAKE MISSION PHOTO")
        waitFor(activity, "captured photo") { texts(activity).any { it.startsWith("Captured ") } }
        tap(activity, " I choose to share this photograph as Mission evidence with the commissioner.")
        // Even after capture and consent, the submit button stays disabled.
        assertFalse(activity.missionController.submitButton.isEnabled)
        // Tapping the disabled button still shows the preference message rather than uploading.
        tap(activity, "Submit Evidence")
        assertTrue(texts(activity).contains("Select and confirm a payout preference first."))
        assertNull(MissionApi.mission(FOUNTAIN)!!.evidence)
        // No request to any path ending in /evidence was served.
        assertTrue(Backend.served.none { it.path!!.endsWith("/evidence") })
    }
}
