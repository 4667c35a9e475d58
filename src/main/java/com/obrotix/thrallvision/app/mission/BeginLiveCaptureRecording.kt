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

    // A running transport is not restarted; it publishes the glasses frames for LIVE_STREAM_CAPTURE,
    // else a phone camera, the front one only for PHONE_FRONT.
    if (!activity.webrtcController.isRunning) {
        activity.startAuthenticatedWebRtcTransport(false, selectedSourceKind != "LIVE_STREAM_CAPTURE", selectedSourceKind == "PHONE_FRONT")
    }
}
