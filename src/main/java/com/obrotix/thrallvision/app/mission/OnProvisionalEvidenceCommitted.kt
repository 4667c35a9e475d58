/*
 * Finishes a successful commit. It clears the provisional id, rebinds the mission as
 * EVIDENCE_SUPPLIED from live capture, and announces the result.
 */
package com.obrotix.thrallvision.app.mission

import android.view.View
import android.widget.Toast

internal fun MissionFulfillmentController.onProvisionalEvidenceCommitted(evidenceId: String) {
    submissionStatusView.visibility = View.GONE
    activeProvisionalEvidenceId = null

    // With no active mission, only the status view and the provisional id are reset, and nothing
    // is announced.
    val activeContext = coordinator.activeContext
    if (activeContext != null) {
        // The copy keeps every other field of the active context.
        val suppliedContext = activeContext.copy(
            evidenceId = evidenceId,
            state = "EVIDENCE_SUPPLIED",
            acquisitionSource = "LIVE_STREAM_CAPTURE"
        )
        bindMission(suppliedContext)
        showEvidenceSuppliedState(evidenceId, "LIVE_STREAM_CAPTURE")

        val msg = "Live evidence committed successfully! Evidence ID: $evidenceId"
        activity.announceDeviceStatus(msg)
        Toast.makeText(activity, "Live evidence committed successfully!", Toast.LENGTH_LONG).show()
    }
}
