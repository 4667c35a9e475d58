/*
 * Reports a failed evidence submission as unconfirmed rather than rejected, and shows the
 * exception message in a long toast.
 */
package com.obrotix.thrallvision.app.mission

import android.widget.Toast

internal fun MissionFulfillmentController.showSubmitActiveEvidenceFailure(error: Exception) {
    submissionStatusView.text = "Submission outcome is unconfirmed. Reopen this Mission to inspect its saved receipt before retrying."
    // Disabled so a retry cannot start before the saved receipt has been inspected.
    submitButton.isEnabled = false
    submitButton.text = "Reopen Mission to inspect submission"
    Toast.makeText(activity, "Failed to submit evidence: ${error.message}", Toast.LENGTH_LONG).show()
}
