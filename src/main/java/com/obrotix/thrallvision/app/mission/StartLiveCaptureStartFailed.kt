/*
 * Puts live capture into ERROR when starting the recording throws, and shows the exception
 * message.
 */
package com.obrotix.thrallvision.app.mission

internal fun startLiveCaptureStartFailed(
    controller: MissionFulfillmentController,
    e: Exception
) {
    // The summary falls back to fixed text when the exception has no message.
    controller.transitionTo(
        MissionFulfillmentController.LiveCaptureState.ERROR,
        e.message ?: "Start recording error",
        "❌ START FAILED\n\n${e.message}"
    )
}
