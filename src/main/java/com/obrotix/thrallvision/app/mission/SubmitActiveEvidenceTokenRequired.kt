/*
 * Shows an authentication prompt and leaves the submit button enabled for a retry.
 */
package com.obrotix.thrallvision.app.mission

internal fun MissionFulfillmentController.showSubmitActiveEvidenceTokenRequired() {
    submissionStatusView.text = "Authentication required."
    submitButton.isEnabled = true
    submitButton.text = "Submit Evidence"
}
