/*
 * Holds transport status as text fields plus a sent-frame counter; the defaults describe a
 * disabled, unconnected transport, and any change needs copy().
 */
package com.obrotix.thrallvision.app

data class WebRtcTransportState(
    val transportMode: String = "Disabled",
    val signalingUrl: String = "",
    val sessionCode: String = "",
    val peerState: String = "Not connected",
    val iceState: String = "--",
    val signalingState: String = "--",
    val outboundVideo: String = "Off",
    val sentFrameCount: Long = 0,
    val lastError: String = "--"
)
