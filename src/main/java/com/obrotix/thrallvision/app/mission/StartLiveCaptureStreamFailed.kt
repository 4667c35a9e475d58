/*
 * Puts live capture into ERROR after a wearable stream failure.
 */
package com.obrotix.thrallvision.app.mission

internal fun startLiveCaptureStreamFailed(
    controller: MissionFulfillmentController,
    userMsg: String
) {
    // The summary stays fixed, and the caller's message appears only in the detail.
    controller.transitionTo(
        MissionFulfillmentController.LiveCaptureState.ERROR,
        "Wearable stream failed. Check glasses and try again.",
        "❌ STREAM FAILED\n\n$userMsg"
    )
}
