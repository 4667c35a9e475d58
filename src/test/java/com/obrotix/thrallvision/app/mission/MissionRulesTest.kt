/*
 * Exercises the mission rules directly rather than through the screen. The coordinator tests bind
 * contexts, record captures and call the guard and refresh methods in sequence, reading each
 * refusal's reason. The parsing tests build rows with row() and context(), which fill every field
 * a row needs and let a test override or null any of them. The wallet test runs
 * WalletSubmissionClient against the stub backend, while the receipt and duration tests are plain
 * calls with no I/O.
 */
package com.obrotix.thrallvision.app.mission

import com.obrotix.thrallvision.app.mission.MissionScreen.SHELTER
import com.obrotix.thrallvision.app.mission.MissionScreen.STOREFRONT
import com.obrotix.thrallvision.stubs.Backend
import com.obrotix.thrallvision.stubs.MissionApi
import java.io.File
import java.util.UUID
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the mission run rests on: guards, refreshes, row parsing, receipts and duration limits. */
@RunWith(RobolectricTestRunner::class)
class MissionRulesTest {
    /**
     * Same value as MissionScreen.STOREFRONT; it is the default missionId of every row built here.
     */
    private val a = "6f1d2c3a-8b4e-4f7a-9c21-3e5b7a9d0c11"
    /**
     * Same value as MissionScreen.SHELTER; it serves as the other mission that rebinding switches
     * to.
     */
    private val b = "a3c5e7f9-1b2d-4e6f-8a0c-2d4f6b8a0c13"

    /**
     * Builds a row with task 7, assignment 9, party 4101 and a PHOTO requirement. Each pair then
     * overrides one field, and a null value is stored as JSONObject.NULL, so the parser sees an
     * explicit null rather than a missing key.
     */
    private fun row(vararg fields: Pair<String, Any?>) = JSONObject().put("missionId", a).put("taskId", 7).put("assignmentId", 9)
        .put("fulfillerPartyId", 4101).put("title", "Storefront").put("objective", "Photograph it").put("requiredEvidenceType", "PHOTO")
        .apply { fields.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

    private fun context(vararg fields: Pair<String, Any?>) = ActiveMissionContext.fromObservationStatus(row(*fields))

    /**
     * The guard needs a captured file on disk; one byte of content is enough here, and the file is
     * deleted when the JVM exits.
     */
    private fun photo() = File.createTempFile("evidence", ".jpg").apply { writeBytes(byteArrayOf(1)); deleteOnExit() }

    /**
     * Passes consent as given, so any refusal comes from another rule; a result that is not
     * Rejected fails the cast with a ClassCastException.
     */
    private fun refusal(c: MissionContextCoordinator) = (c.evaluateSubmissionGuard(true) as SubmissionGuardResult.Rejected).reason

    @Test
    fun submissionGuardRefusesUntilIdentityEvidenceAndConsentHold() {
        val c = MissionContextCoordinator()
        assertEquals("NO_ACTIVE_CONTEXT", refusal(c))
        c.bindMission(context())
        assertEquals("NO_CAPTURED_EVIDENCE_FILE", refusal(c))
        val file = photo()
        c.onEvidenceCaptured(file, "PHONE_CAMERA", "2025-05-01T10:00:00Z")
        // Even when refused for consent, the result still carries the pending captured file.
        val noConsent = c.evaluateSubmissionGuard(false) as SubmissionGuardResult.Rejected
        assertEquals("CONSENT_NOT_GIVEN" to file, noConsent.reason to noConsent.pendingFile)
        // Allowed carries the mission, task 7, assignment 9, the file, generation 1 from the first
        // bind, and the source and time given at capture.
        assertEquals(SubmissionGuardResult.Allowed(a, 7, 9, file, 1, "PHONE_CAMERA", "2025-05-01T10:00:00Z"), c.evaluateSubmissionGuard(true))

        // Rebinds the same mission with its capture marked as another mission's, so the guard must
        // compare the capture's mission with the active one.
        c.bindMission(c.activeContext!!.copy(capturedEvidenceMissionId = b))
        assertEquals("CAPTURE_MISSION_MISMATCH: capture=$b active=$a", refusal(c))
        // Another mission: a new generation, and the earlier capture is not its evidence.
        c.bindMission(context("missionId" to b))
        assertEquals(2L, c.currentGeneration)
        assertEquals("NO_CAPTURED_EVIDENCE_FILE", refusal(c))
        // An assignmentId of 0 leaves the task unresolved, so the guard refuses even with a
        // capture.
        c.bindMission(context("missionId" to "m3", "assignmentId" to 0))
        c.onEvidenceCaptured(photo())
        assertEquals("TASK_ID_UNRESOLVED", refusal(c))
        // A row already in EVIDENCE_SUPPLIED is refused; the reason reports status ACCEPTED,
        // although the row sets no status.
        c.bindMission(context("missionId" to "m4", "state" to "EVIDENCE_SUPPLIED"))
        c.onEvidenceCaptured(photo())
        assertEquals("ASSIGNMENT_STATE_PROHIBITS_SUBMISSION: state=EVIDENCE_SUPPLIED status=ACCEPTED", refusal(c))
    }

    @Test
    fun refreshIsAppliedOnlyForTheGenerationAndMissionItBeganFor() {
        val c = MissionContextCoordinator(context())
        val file = photo()
        c.onEvidenceCaptured(file)
        c.setConsentGiven(true)
        // The returned generation and mission identify this refresh, and each apply below passes
        // them back.
        val (generation, mission) = c.beginAuthoritativeRefresh()!!
        // AWAITING_EVIDENCE from the server becomes READY_FOR_FULFILLMENT; the assignment is
        // unchanged, so the capture and consent survive.
        assertTrue(c.applyAuthoritativeRefresh(generation, mission, context("state" to "AWAITING_EVIDENCE")))
        assertEquals(Triple("READY_FOR_FULFILLMENT", file, true), c.activeContext!!.run { Triple(state, capturedEvidenceFile, userConsentGiven) })
        // A refreshed row with taskId 0 is not applied.
        assertFalse(c.applyAuthoritativeRefresh(generation, mission, context("taskId" to 0)))
        // Reassigned by the server: the capture of the old assignment goes, with its consent.
        assertTrue(c.applyAuthoritativeRefresh(generation, mission, context("assignmentId" to 10)))
        // Reassignment clears capture and consent but keeps generation 1, unlike binding a
        // different mission.
        assertEquals(Triple(null, false, 1L), c.activeContext!!.run { Triple(capturedEvidenceFile, userConsentGiven, c.currentGeneration) })

        val (inFlight, _) = c.beginAuthoritativeRefresh()!!
        c.bindMission(context("missionId" to b))
        // Binding mission b while a refresh is in flight makes that refresh's generation stale, so
        // its result is dropped.
        assertFalse(c.applyAuthoritativeRefresh(inFlight, mission, context()))
        // Even with the current generation, the refresh's original mission no longer matches, so
        // it is dropped and b stays active.
        assertFalse(c.applyAuthoritativeRefresh(c.currentGeneration, mission, context()))
        assertEquals(b, c.activeContext!!.missionId)
    }

    @Test
    fun observationRowsBecomeMissionContexts() {
        val supplied = context("evidence" to JSONObject().put("evidenceId", "e1").put("AcquisitionSource", "WEARABLE_IMPORT"),
            "acquisitionSource" to "DEVICE_IMPORT", "reviewStatus" to "REJECTED", "reviewFeedback" to "Blurry", "endsAtUtc" to null, "objective" to "")
        assertTrue(supplied.isAuthoritative && supplied.isEvidenceSupplied())
        // An evidence object whose evidenceId is null does not count as supplied.
        assertFalse(context("evidence" to JSONObject().put("evidenceId", JSONObject.NULL)).isEvidenceSupplied())
        // The evidence object's AcquisitionSource wins over the row's acquisitionSource. A
        // REJECTED review keeps its feedback, a null endsAtUtc stays null, and a blank objective
        // becomes the default text. formatCompensation gives its fallback here but returns an
        // objective such as the one below unchanged.
        assertEquals(listOf("WEARABLE_IMPORT", "Blurry", null, "Provide verified physical observation evidence for this mission.", "Negotiated mission terms"),
            listOf(supplied.acquisitionSource, supplied.reviewFeedback, supplied.endsAtUtc, supplied.objective, supplied.formatCompensation()))
        // A negative assignment id makes the row non-authoritative.
        assertFalse(context("assignmentId" to -1).isAuthoritative)
        // A lowercase "rejected" status drops the feedback, so the status match is case-sensitive.
        assertNull(context("reviewStatus" to "rejected", "reviewFeedback" to "Blurry").reviewFeedback)
        assertEquals("Pays \$5.00 fixed", context("objective" to "Pays \$5.00 fixed").formatCompensation())
        // With a blank requiredEvidenceType, completionEvidence VIDEO decides the task title.
        assertEquals("Video Observation", context("requiredEvidenceType" to "", "completionEvidence" to "VIDEO").taskTitle)
        // A row with only a mission id and a title, and no evidence fields, is still classed as
        // video.
        assertTrue(ActiveMissionContext.fromObservationStatus(JSONObject().put("missionId", a).put("title", "Video walkthrough")).isVideo)
    }

    @Test
    fun walletClientTrustsOnlyCurrentNonFinancialReceiptsOfItsTask() {
        // Resets the stub backend so the stored missions and intents start from their initial
        // state.
        Backend.start()
        Backend.reset()
        val token = Backend.issueAccessToken(4101).value
        val binding = WalletBinding(4101, STOREFRONT, 8101, 7101)
        // The last lambda returns true here; the stale client below is built with false and cannot
        // even fetch its view.
        val client = WalletSubmissionClient(OkHttpClient(), "https://app.example", binding, { token }, { true })
        val view = client.get()
        // A receipt made up locally, never returned by the server, is refused before any upload.
        val anyReceipt = WalletReceipt(UUID.randomUUID().toString(), 1, "ACCUMULATE", "now", null, null, null, STOREFRONT, 8101, 7101, null, "S", "A", "C", false, false)
        assertEquals("Select and confirm a payout preference first",
            assertThrows(IllegalStateException::class.java) { client.submit(byteArrayOf(1), "PHONE_CAMERA", anyReceipt) }.message)
        // The intent from withUncheckedDefault is then overwritten by saving IMMEDIATE, so
        // submitting the old intent is refused as changed elsewhere.
        val selected = client.withUncheckedDefault(view).intent!!
        client.save("IMMEDIATE", view.copy(intent = selected))
        assertEquals("Preference changed in another client. Refresh.",
            assertThrows(IllegalStateException::class.java) { client.submit(byteArrayOf(1), "PHONE_CAMERA", selected) }.message)
        // Neither refusal uploaded any evidence.
        assertNull(MissionApi.mission(STOREFRONT)!!.evidence)

        // The current receipt passes checkReceipt and comes back unchanged.
        assertEquals(selected, client.checkReceipt(selected))
        // Each copy alters one field: mission, task, version, preference, earnings eligibility,
        // receipt id or intent id. Each copy must be rejected.
        listOf(selected.copy(missionId = SHELTER), selected.copy(taskId = 1), selected.copy(version = 0), selected.copy(preference = "LATER"),
            selected.copy(earningsEligible = true), selected.copy(receiptId = UUID.randomUUID().toString()), selected.copy(intentId = "intent-1"))
            .forEach { bad -> assertThrows(bad.toString(), Exception::class.java) { client.checkReceipt(bad) } }
        val stale = WalletSubmissionClient(OkHttpClient(), "https://app.example", binding, { token }, { false })
        assertThrows(IllegalStateException::class.java) { stale.get() }
    }

    @Test
    fun videoReceiptMustMatchTheMissionAndTheFileSent() {
        val bytes = MissionApi.mp4(8.0)
        val evidenceId = UUID.randomUUID().toString()
        // Builds the server's reply with the mission id and hash in upper case, so a valid reply
        // shows the check ignores their case; size and duration 15.5 match the file.
        fun answer(edit: JSONObject.() -> Unit = {}) = JSONObject().put("missionId", a.uppercase()).put("taskId", 7).put("assignmentId", 9)
            .put("fulfillerPartyId", 4101).put("state", "EVIDENCE_SUPPLIED").put("requiredEvidenceType", "VIDEO")
            .put("evidence", JSONObject().put("evidenceId", evidenceId).put("version", 1).put("mimeType", "video/mp4").put("byteSize", bytes.size)
                .put("sha256", MissionApi.sha256(bytes).uppercase()).put("durationSeconds", 15.5)).apply(edit).toString()
        // A valid reply yields its evidence id.
        assertEquals(evidenceId, VideoSubmissionReceipt.requireValid(answer(), a, 7, 9, 4101, bytes))
        // Each edit breaks one rule: wrong hash, 4.9 s under the 5.0 s minimum, size off by one,
        // another party, or an evidence id that is not a UUID.
        listOf<JSONObject.() -> Unit>(
            { getJSONObject("evidence").put("sha256", MissionApi.sha256(byteArrayOf(1))) },
            { getJSONObject("evidence").put("durationSeconds", 4.9) },
            { getJSONObject("evidence").put("byteSize", bytes.size + 1) },
            { put("fulfillerPartyId", 4102) },
            { getJSONObject("evidence").put("evidenceId", "evidence-1") },
        ).forEach { edit -> assertThrows(IllegalArgumentException::class.java) { VideoSubmissionReceipt.requireValid(answer(edit), a, 7, 9, 4101, bytes) } }
        // A reply missing its state fails while reading the JSON, not as a validation error.
        assertThrows(JSONException::class.java) { VideoSubmissionReceipt.requireValid(answer { remove("state") }, a, 7, 9, 4101, bytes) }
    }

    @Test
    fun durationConstraintsBoundTheRecording() {
        // DEFAULT allows 5.0 to 15.5 s, and its auto-stop threshold of 14.5 is one second short of
        // the maximum.
        val limits = MissionDurationConstraints.DEFAULT
        assertEquals(14.5, limits.autoStopThresholdSeconds, 0.0)
        assertEquals(6.0, MissionDurationConstraints(5.0, 5.5).autoStopThresholdSeconds, 0.0)
        // The minimum is inclusive: exactly 5.0 s passes, while 4.99 fails.
        assertTrue(limits.isMinimumSatisfied(5.0))
        assertFalse(limits.isMinimumSatisfied(4.99))
        assertEquals("Required: 5.0–15.5s • Target: 8–10 sec", limits.formatRequirementLabel())
    }
}
