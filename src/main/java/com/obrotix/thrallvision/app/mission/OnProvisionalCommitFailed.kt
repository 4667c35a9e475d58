/*
 * Handles a failed provisional commit by showing the exception message and re-enabling the submit
 * button as a retry.
 */
package com.obrotix.thrallvision.app.mission

import android.widget.Toast

internal fun MissionFulfillmentController.onProvisionalCommitFailed(e: Exception) {
    submissionStatusView.text = "Commit error: ${e.message}"
    submitButton.isEnabled = true
    submitButton.text = "Retry Commit"
    Toast.makeText(activity, "Commit error: ${e.message}", Toast.LENGTH_LONG).show()
}
