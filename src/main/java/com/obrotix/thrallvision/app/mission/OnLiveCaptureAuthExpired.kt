/*
 * Moves live capture to ERROR, reporting that authentication expired during finalization.
 */
package com.obrotix.thrallvision.app.mission

internal fun MissionFulfillmentController.onLiveCaptureAuthExpired() {
    transitionTo(
        MissionFulfillmentController.LiveCaptureState.ERROR,
        "Authentication expired during finalization"
    )
}
