package com.obrotix.thrallvision.app

/**
 * Snapshot of stream metrics (FPS, framing details).
 */
data class StreamMetricsSnapshot(
    val firstFrameReceived: Boolean = false,
    val frameCount: Int = 0,
    val firstFrameTimestampUs: Long = -1L,
    val lastFrameTimestampUs: Long = -1L,
    val firstFrameSystemTimeMs: Long = -1L,
    val lastFrameSystemTimeMs: Long = -1L,
    val frameWidth: Int = 0,
    val frameHeight: Int = 0,
    val isCompressed: Boolean = false,
    val lastBufferSize: Int = 0,
    val totalBytesReceived: Long = 0L,
    val fpsEstimate: Double = 0.0
)
