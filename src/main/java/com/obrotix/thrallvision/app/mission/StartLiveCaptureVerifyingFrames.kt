/*
 * Moves live capture into VERIFYING_FRAMES while frames are checked.
 */
package com.obrotix.thrallvision.app.mission

internal fun startLiveCaptureVerifyingFrames(
    controller: MissionFulfillmentController
) {
    controller.transitionTo(MissionFulfillmentController.LiveCaptureState.VERIFYING_FRAMES)
}
