/*
 * Submits a captured photo through the wallet client and applies the receipt only if the same user
 * and task are still active. Reading, normalizing and submitting run on the caller's dispatcher,
 * and every screen update switches to the main thread. Success rebinds the mission as
 * EVIDENCE_SUPPLIED and confirms the payout preference. Any exception shows a not-confirmed
 * message and reloads the preference instead.
 */
package com.obrotix.thrallvision.app.mission

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MissionFulfillmentController.runSubmitPhotoWithPreference(
    client: WalletSubmissionClient,
    allowed: SubmissionGuardResult.Allowed,
    selected: WalletReceipt,
    party: Long,
    session: String,
) {
    try {
        val jpegBytes = allowed.file.readBytes()
        val normalized = activity.normalizeJpegBytes(jpegBytes)
        val receipt = client.submit(
            bytes = normalized,
            source = allowed.acquisitionSource,
            selected = selected,
            clientCaptureAt = allowed.clientCaptureAt,
        )

        // Ensure we apply state back on Main
        withContext(Dispatchers.Main) {
            val current = coordinator.activeContext
            // Compares against the party id and token captured when submission began. If the user
            // signed out or switched, or another task became active during the call, the receipt
            // is silently not applied.
            if (activity.authenticatedPartyIdOrNull() == party &&
                activity.authenticatedTokenOrNull() == session &&
                current?.missionId == allowed.missionId &&
                current.assignmentId == allowed.assignmentId &&
                current.taskId == allowed.taskId
            ) {
                // Only apply the result if the same party, session and task are still active
                val updatedContext = current.copy(
                    evidenceId = receipt.evidenceId,
                    state = "EVIDENCE_SUPPLIED",
                    acquisitionSource = allowed.acquisitionSource
                )
                bindMission(updatedContext)

                payoutPreference.confirm(receipt)
                // A null evidenceId is shown as an empty string.
                showEvidenceSuppliedState(receipt.evidenceId ?: "", allowed.acquisitionSource)
                Toast.makeText(activity, "Evidence submitted successfully. No payout sent.", Toast.LENGTH_LONG).show()
            }
        }
    } catch (error: Exception) {
        withContext(Dispatchers.Main) {
            // The failure message appears only while the same party is signed in and the same
            // mission is active.
            if (activity.authenticatedPartyIdOrNull() != party) return@withContext
            val current = coordinator.activeContext
            if (current?.missionId != allowed.missionId) return@withContext

            submissionStatusView.visibility = View.VISIBLE
            submissionStatusView.text = "Submission not confirmed. Reconnect and check the saved receipt before retrying. No payout was sent."

            payoutPreference.reload()
        }
    } finally {
        withContext(Dispatchers.Main) {
            // Runs after success, failure or a discarded result, so the in-flight flag is cleared
            // and the button state is recomputed.
            preferenceSubmitting = false
            updateSubmissionButtonState()
        }
    }
}
