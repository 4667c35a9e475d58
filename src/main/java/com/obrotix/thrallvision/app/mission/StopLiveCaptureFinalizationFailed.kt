/*
 * Handles an exception thrown while finalizing a stopped capture.
 */
package com.obrotix.thrallvision.app.mission

import android.widget.Toast

internal fun stopLiveCaptureFinalizationFailed(
    controller: MissionFulfillmentController,
    e: Exception,
    elapsedSec: Double,
    constraints: MissionDurationConstraints
) {
    // Passes the elapsed seconds and the mission's duration constraints so the error detail can
    // explain a duration problem.
    val durationDetail = controller.formatDurationErrorDetails(e.message, elapsedSec, constraints)
    controller.transitionTo(
        MissionFulfillmentController.LiveCaptureState.ERROR,
        e.message ?: "Finalization error",
        durationDetail
    )
    // The long toast repeats the raw exception message.
    Toast.makeText(controller.activity, "Finalization error: ${e.message}", Toast.LENGTH_LONG).show()
}
