/*
 * Feeds blank frames to a callback about every 40 ms on a background coroutine, so the frame path
 * can run without real glasses. start() stores the callback, resets the sequence counter and
 * launches the loop. stop() cancels the loop and drops the callback. isRunning() reports whether a
 * loop job is held.
 */
package com.obrotix.thrallvision.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Smoke-test source that emits a zero-filled CPU buffer (~676 KB)
 * every 40 ms (~25 Hz), without needing real glasses.
 */
class SyntheticFrameSource : WebRtcFrameSource {

    /**
     * Because of the SupervisorJob, cancelling one loop job leaves the scope usable for a later
     * start().
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var job: Job? = null
    private var callback: WebRtcFrameSource.FrameCallback? = null
    private var frameSeq = 0

    override fun start(callback: WebRtcFrameSource.FrameCallback) {
        this.callback = callback
        frameSeq = 0
        job = scope.launch {
            while (isActive) {
                val width = 504
                val height = 896
                // YUV 4:2:0 size: full Y plane plus two quarter-size chroma planes.
                val bufferSize = width * height + 2 * ((width / 2) * (height / 2))
                // For 504x896 the size is 451,584 + 2 × 112,896 = 677,376 bytes. A new zero-filled
                // array is allocated for each frame.
                val buffer = ByteArray(bufferSize)

                val frame = ThrallVisionFrame(
                    timestampUs = System.nanoTime() / 1000,
                    width = width,
                    height = height,
                    format = "YUV420_888_SYNTHETIC",
                    bufferSize = buffer.size,
                    sequenceNumber = frameSeq++,
                    monotonicReceiveTimeMs = System.currentTimeMillis(),
                    isCompressed = false,
                    bufferBytes = buffer,
                    metadata = mapOf("source" to "synthetic")
                )

                // Runs on a Dispatchers.Default thread, not the caller's thread.
                callback.onFrameAvailable(frame)
                delay(40)   // ~25 Hz
            }
        }
    }

    override fun stop() {
        job?.cancel()
        job = null
        callback = null
    }

    /**
     * True from start() until stop().
     */
    override fun isRunning(): Boolean = job != null
}
