/*
 * Puts live capture into ERROR when real frames were not confirmed before recording, and shows the
 * frame counts from both sources in the detail text.
 */
package com.obrotix.thrallvision.app.mission

internal fun startLiveCaptureRealFramesFailed(
    controller: MissionFulfillmentController,
    datFrames: Long,
    realWritten: Long
) {
    // The detail example reads "DAT=0, WebRTC=12" when the glasses produced no frames but twelve
    // were written.
    controller.transitionTo(
        MissionFulfillmentController.LiveCaptureState.ERROR,
        "Real-frame verification failed before recording.",
        "❌ STREAM FAILED\n\nReal frames were not confirmed (DAT=$datFrames, WebRTC=$realWritten)."
    )
}
