/*
 * Carries one frame's bytes with their size, format, timing and sequence number, plus optional
 * metadata and a capture id.
 */
package com.obrotix.thrallvision.app

data class ThrallVisionFrame(
    val timestampUs: Long,
    val width: Int,
    val height: Int,
    val format: String,
    val bufferSize: Int,
    val sequenceNumber: Int,
    val monotonicReceiveTimeMs: Long,
    val isCompressed: Boolean,
    val bufferBytes: ByteArray,
    val metadata: Map<String, String> = emptyMap(),
    val captureFrameId: Long = 0L
)
