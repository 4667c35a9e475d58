/*
 * Stops wearable capture once live capture has finished stopping, passing its reason text.
 */
package com.obrotix.thrallvision.app.mission

internal fun stopLiveCaptureCompleted(
    controller: MissionFulfillmentController
) {
    controller.activity.stopWearableCapture("stop live capture completed")
}
