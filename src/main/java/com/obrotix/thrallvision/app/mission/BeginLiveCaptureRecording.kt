package com.obrotix.thrallvision.app.mission

import android.view.View

internal fun MissionFulfillmentController.beginLiveCaptureRecording(signalingUrl: String, streamSessionId: String) {
    // URL and session code are set first so a transport started below uses them.
    activity.webrtcController.updateSignalingUrl(signalingUrl)
    activity.webrtcController.updateSessionCode(streamSessionId)

    if (viewfinderSurfaceContainer != null) {
        activity.attachLocalVideoRenderer(viewfinderSurfaceContainer!!)
        viewfinderPlaceholderView!!.visibility = View.GONE
    }

    // A running transport is not restarted; the front-camera flag is true only for PHONE_FRONT.
    if (!activity.webrtcController.isRunning) {
        activity.startAuthenticatedWebRtcTransport(false, true, selectedSourceKind == "PHONE_FRONT")
    }
}
