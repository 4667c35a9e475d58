/*
 * Turns a finished live-stream capture into the mission's pending evidence. After the guard checks
 * pass, it records the provisional id, hands the temp file to the coordinator and refreshes the
 * source labels, preview and submit text.
 */
package com.obrotix.thrallvision.app.mission

import java.io.File

internal fun MissionFulfillmentController.applyProvisionalCaptureStatus(
    missionId: String,
    targetAssignmentId: Long?,
    provId: String,
    tempFile: File,
    duration: Double,
    sha256: String
) {
    // Only apply the capture while it still belongs to the active mission that has no evidence yet
    val cur = coordinator.activeContext
    if (cur == null || !cur.missionId.equals(missionId, ignoreCase = true)) return
    if (cur.isEvidenceSupplied()) return
    // A null assignment id on either side skips this check, so target 7 against an active null
    // still proceeds.
    if (targetAssignmentId != null && cur.assignmentId != null && cur.assignmentId != targetAssignmentId) return

    activeProvisionalEvidenceId = provId
    coordinator.setAcquisitionSource("LIVE_STREAM_CAPTURE")
    coordinator.onEvidenceCaptured(tempFile, "LIVE_STREAM_CAPTURE")
    selectedSourceKind = "LIVE_STREAM_CAPTURE"
    selectedSourceDisplayName = "Live Wearable Capture"
    updateSourceSummaryDisplay()
    updateCaptureControlLabels()
    displayCapturedEvidence(tempFile)
    // Only the first 12 characters of sha256 are shown, and a duration of 3.46 prints as 3.5s.
    previewMetadataView.text = "Duration: %.1fs • Source: Live Stream Capture (Wearable) • SHA: ${sha256.take(12)}...".format(duration)
    submitButton.text = "📤 COMMIT EVIDENCE"
}
