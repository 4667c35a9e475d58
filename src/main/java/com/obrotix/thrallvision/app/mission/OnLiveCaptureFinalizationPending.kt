/*
 * Moves live capture to FINALIZATION_PENDING, with a detail line telling the user to tap reconcile
 * to query again.
 */
package com.obrotix.thrallvision.app.mission

internal fun MissionFulfillmentController.onLiveCaptureFinalizationPending() {
    transitionTo(
        MissionFulfillmentController.LiveCaptureState.FINALIZATION_PENDING,
        "Finalization status pending",
        "Server finalization is still processing or connection timed out. Tap RECONCILE / REFRESH STATUS to check again."
    )
}
