/*
 * Holds one frame's metadata and an optional byte payload; only payload is mutable, so it can be
 * set or cleared after construction.
 */
package com.obrotix.thrallvision.app

data class WebRtcLocalQueueDrainProbePacket(
    val source: String,
    val frameIndex: Int,
    val width: Int,
    val height: Int,
    val format: String,
    val timestampUs: Long,
    val sourceBufferSize: Int,
    val payloadByteCount: Int,
    val containsRealCameraData: Boolean,
    val synthetic: Boolean,
    val localQueueDrainOnly: Boolean,
    var payload: ByteArray?
)
