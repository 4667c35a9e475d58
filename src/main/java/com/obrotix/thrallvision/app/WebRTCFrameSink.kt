/*
 * Passes frames from the ThrallVision pipeline to the WebRTC controller, and any compressed or
 * empty frame is silently skipped.
 */
package com.obrotix.thrallvision.app

class WebRTCFrameSink(private val webrtcController: WebRtcTransportController) : ThrallVisionFrameSink {
    override fun onFrame(frame: ThrallVisionFrame) {
        // Forward only uncompressed, non-empty frames
        if (!frame.isCompressed && frame.bufferBytes.isNotEmpty()) {
            webrtcController.submitRealFrame(frame)
        }
    }
}
