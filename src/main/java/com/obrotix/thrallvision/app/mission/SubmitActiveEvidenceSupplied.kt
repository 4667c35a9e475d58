/*
 * Applies a successful evidence submission to the screen, but only if the mission context still
 * matches what was submitted. The party, the mission, task and assignment ids, the coordinator
 * generation and the evidence file path are all checked against the allowed result. On a match,
 * the active context is copied into EVIDENCE_SUPPLIED, rebound and announced.
 */
package com.obrotix.thrallvision.app.mission

import android.view.View
import android.widget.Toast

internal fun submitActiveEvidenceSupplied(
    controller: MissionFulfillmentController,
    submittingParty: Long,
    allowed: SubmissionGuardResult.Allowed,
    evidenceId: String
) {
    val current = controller.coordinator.activeContext
    val currentParty = controller.activity.authenticatedPartyIdOrNull()
    // Any change since submission, such as a different signed-in party, mission switch, new
    // generation or new file, means the result is stale.
    if (currentParty == null || currentParty != submittingParty ||
        current?.missionId != allowed.missionId ||
        current.taskId != allowed.taskId ||
        current.assignmentId != allowed.assignmentId ||
        controller.coordinator.currentGeneration != allowed.generation ||
        current.capturedEvidenceFile?.absolutePath != allowed.file.absolutePath
    ) {
        // Stale results return quietly without changing the UI.
        return
    }
    controller.submissionStatusView.visibility = View.GONE
    // `copy` leaves the stored context unchanged. Only the bound view sees EVIDENCE_SUPPLIED, and
    // a null context skips every step.
    controller.coordinator.activeContext?.copy(
        state = "EVIDENCE_SUPPLIED",
        evidenceId = evidenceId,
        acquisitionSource = allowed.acquisitionSource
    )?.let { updatedContext ->
        controller.bindMission(updatedContext)
        controller.showEvidenceSuppliedState(evidenceId, allowed.acquisitionSource)
        controller.activity.announceDeviceStatus("Evidence supplied successfully! Evidence ID: $evidenceId")
        Toast.makeText(controller.activity, "Evidence supplied successfully!", Toast.LENGTH_LONG).show()
    }
}
