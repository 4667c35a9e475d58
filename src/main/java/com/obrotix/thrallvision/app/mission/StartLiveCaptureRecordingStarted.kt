/*
 * Marks live capture as RECORDING, starts cadence tracking for the stream session and tells the
 * user with a short toast.
 */
package com.obrotix.thrallvision.app.mission

import android.widget.Toast

internal fun startLiveCaptureRecordingStarted(
    controller: MissionFulfillmentController,
    streamSessionId: String?
) {
    controller.transitionTo(MissionFulfillmentController.LiveCaptureState.RECORDING)
    // The `!!` throws when the session id is null, and by then the state has already switched to
    // RECORDING.
    controller.activity.cadenceTracker.start(streamSessionId!!)
    Toast.makeText(controller.activity, "Live evidence capture recording...", Toast.LENGTH_SHORT).show()
}
