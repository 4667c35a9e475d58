/*
 * Records immutable frame metadata, the payload's byte count and where the data came from, but
 * holds no payload bytes.
 */
package com.obrotix.thrallvision.app

data class WebRtcTransportFramePacket(
    val source: String,
    val frameIndex: Int,
    val width: Int,
    val height: Int,
    val format: String,
    val timestampUs: Long,
    val payloadByteCount: Int,
    val containsRealCameraData: Boolean,
    val containsSyntheticData: Boolean
)
