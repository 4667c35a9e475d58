/*
 * Moves live capture to ERROR after server finalization fails and shows a long toast. A missing
 * failure code falls back to the message text.
 */
package com.obrotix.thrallvision.app.mission

import android.widget.Toast

internal fun MissionFulfillmentController.onLiveCaptureFinalizationFailed(failureMsg: String?, failureCode: String?) {
    val err = failureMsg ?: "Server finalization failed"
    transitionTo(MissionFulfillmentController.LiveCaptureState.ERROR, err, failureCode ?: err)
    Toast.makeText(activity, "Finalization failed: $err", Toast.LENGTH_LONG).show()
}
