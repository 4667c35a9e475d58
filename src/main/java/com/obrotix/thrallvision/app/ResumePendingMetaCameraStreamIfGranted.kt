/*
 * Asks the Wearables SDK for the camera permission status and stores it on the activity. A granted
 * status clears the pending stream intent and replays the start button on the UI thread. Any other
 * status is only logged, so the intent stays pending for a later check. A failed check logs the
 * permission error's description, or else the cause's message.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.DatException
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionError
import com.meta.wearable.dat.core.types.PermissionStatus

suspend fun resumePendingMetaCameraStreamIfGranted(activity: MainActivity) {
    val result = Wearables.checkPermissionStatus(Permission.CAMERA)
    if (result.isSuccess) {
        val status = result.getOrThrow()
        activity.latestCameraPermissionStatus = status
        if (status != PermissionStatus.Granted) {
            activity.log("[STREAM] Meta camera consent is still pending: $status")
        } else {
            activity.clearPendingMetaCameraStreamIntent()
            // Changing the role and calling performClick touch views, so both run on the UI
            // thread. The flag is set before the click, so it is already true when the click
            // handler runs.
            activity.runOnUiThread {
                if (activity.currentRole != "Seeer") {
                    activity.completeEntryRoleSelection("Seeer")
                }
                activity.log("[STREAM] Meta camera consent returned; resuming the user-approved ThrallCast start.")
                activity.isStartButtonPressed = true
                activity.startPreviewButton.performClick()
            }
        }
    }
    val failure = result.exceptionOrNull()
    if (failure != null) {
        // If the failure is not a DatException, or its error is not a PermissionError, the method
        // throws instead of logging.
        val datException = failure as? DatException
                ?: throw IllegalStateException("Failed DatResult must contain a DatException")
        val permissionError = datException.error as PermissionError
        val detail = permissionError.description ?: datException.cause?.message
        activity.log("[STREAM] Unable to verify returned Meta camera consent: $detail")
    }
}
