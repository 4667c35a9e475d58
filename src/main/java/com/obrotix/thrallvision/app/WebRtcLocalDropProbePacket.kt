/*
 * Holds a frame's metadata together with an optional payload, which stays mutable after
 * construction. Equality checks the payload array by reference.
 */
package com.obrotix.thrallvision.app

data class WebRtcLocalDropProbePacket(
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
    val localDropOnly: Boolean,
    var payload: ByteArray?
)
