/*
 * Shows a submission error and turns the submit button back on as a retry control.
 */
package com.obrotix.thrallvision.app.mission

import android.widget.Toast

internal fun submitActiveEvidenceFailed(
    controller: MissionFulfillmentController,
    errMsg: String
) {
    controller.submissionStatusView.text = "Submission error: $errMsg"
    // Re-enabling the button lets the user send the same evidence again.
    controller.submitButton.isEnabled = true
    controller.submitButton.text = "Retry Submission"
    Toast.makeText(controller.activity, "Submission error: $errMsg", Toast.LENGTH_LONG).show()
}
